/*
 * Robolectric tests of the dialogs a signed-in user meets on the dashboard, driven as a user would
 * drive them. Each test starts from a session opened by signIn, builds a DashBoardActivity and
 * polls the main looper until a fragment tagged "errorDialog" appears. It then presses that
 * dialog's buttons and checks the activity started next and what the Settings singleton still
 * holds. noticeOnTheDashboard stores its controller in dashboardController so the rotation test
 * can recreate that same activity. One test skips the dashboard and restarts the application over
 * a token saved in plain preferences.
 */
package com.dranonia.carfaxforpolice.login

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.dranonia.carfaxforpolice.PcaApplication
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestSession
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.utils.AndroidKeyStoreWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The dialogs ErrorHandlingCallback opens for a signed-in user: relogin on 401 and backend-described ones. */
@RunWith(RobolectricTestRunner::class)
class SessionDialogsTest {
    /**
     * Runs before every test, so each starts signed in; the notice tests sign in again as another
     * seed user on top of this session.
     */
    @Before
    fun signIn() {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1")
    }

    /**
     * Searches the framework (android.app) fragment manager, not the support one, and returns null
     * until a fragment with this tag has been added.
     */
    private fun errorDialog(activity: Activity): DialogFragment? =
        activity.fragmentManager.findFragmentByTag("errorDialog") as DialogFragment?

    @Test
    fun expiredSessionAsksToSignInAgainAndClearsIt() {
        // Swaps in a token the backend does not recognise, so the dashboard's own requests fail
        // and the relogin dialog is the expected answer.
        Settings.getInstance().authToken = "expired-session"
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        // The answer arrives asynchronously, so each round sleeps and then drains the main looper.
        // 400 rounds of 25 ms give the dialog about 10 seconds; the loop stops early once the
        // dialog exists.
        for (i in 0 until 400) {
            if (errorDialog(dashboard) != null) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        // The cast also checks the dialog's kind: any other fragment under the tag fails with a
        // ClassCastException, and a missing one fails the cast of null.
        val relogin = errorDialog(dashboard) as ReloginDialogFragment
        (relogin.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before the started activity is read.
        ShadowLooper.idleMainLooper()
        val next = shadowOf(dashboard).nextStartedActivity
        assertEquals(LoginMethodActivity::class.java.name, next.component!!.className)
        // Masking keeps only the CLEAR_TASK bit, so the check holds whatever other flags are set,
        // and the sign-in screen replaces the task instead of sitting on top of the dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(Settings.getInstance().authToken)
        assertNull(Settings.getInstance().appUser)
    }

    /**
     * Written by noticeOnTheDashboard and read by agencyNoticeOutlastsRotation; it is lateinit, so
     * reading it before the helper has run throws.
     */
    private lateinit var dashboardController: ActivityController<DashBoardActivity>

    @Test
    fun tokenStoredBeforeTheKeyExistedIsKeptByTheStart() {
        // The cast is needed because onCreate is called directly on the application below to
        // replay a start.
        val app = PcaApplication.getContext() as PcaApplication
        // commit writes synchronously, so the plain token is in the preferences file before the
        // restart reads it.
        app.getSharedPreferences("dranoniaPCA", Context.MODE_PRIVATE).edit().putString("authToken", "plain-token").commit()
        // Deleting the keystore entry recreates the state of a token saved before any key existed;
        // the restart must then keep that token readable.
        AndroidKeyStoreWrapper(app).removeKeyStoreItem("PCAAndroidSharedPrefsKey")
        app.onCreate()
        assertEquals("plain-token", Settings.getInstance().authToken)
    }

    /** The dashboard of a seed user whose agency notice answers its permission refresh. */
    private fun noticeOnTheDashboard(email: String, password: String): Pair<Activity, DialogFragment> {
        TestSession.signIn(email, password)
        dashboardController = Robolectric.buildActivity(DashBoardActivity::class.java).setup()
        val dashboard = dashboardController.get()
        for (i in 0 until 400) {
            // The ?. chain yields null while the fragment or its dialog does not exist yet, so
            // comparing with true keeps waiting instead of throwing.
            if (errorDialog(dashboard)?.dialog?.isShowing == true) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        return Pair(dashboard, errorDialog(dashboard)!!)
    }

    @Test
    fun agencyNoticeShowsItsLinkAndLeavesTheSession() {
        val (dashboard, notice) = noticeOnTheDashboard("notice.officer@agency.test", "Patrol-NT-1")
        val dialog = notice.dialog as AlertDialog
        // This notice uses the AlertDialog's own title; the critical notice below uses a custom
        // layout instead.
        assertEquals("Agency notice", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://status.agency.test/maintenance", shadowOf(dashboard).nextStartedActivity.dataString)
        // Opening the notice's link leaves the session in place.
        assertNotNull(Settings.getInstance().authToken)
    }

    @Test
    fun agencyNoticeOutlastsRotation() {
        noticeOnTheDashboard("notice.officer@agency.test", "Patrol-NT-1")
        // recreate destroys the activity and builds a new instance, so the dialog has to be
        // restored by the new instance's fragment manager, reached through the controller.
        dashboardController.recreate()
        val dialog = errorDialog(dashboardController.get())!!.dialog as AlertDialog
        assertEquals("Agency notice", shadowOf(dialog).title.toString())
    }

    @Test
    fun criticalAgencyNoticeOutlastsBackAndQuitSignsOut() {
        val (dashboard, notice) = noticeOnTheDashboard("suspended.officer@agency.test", "Patrol-SU-1")
        val dialog = notice.dialog
        // A critical notice has a custom view: a title, a message and a container holding one
        // TextView per button.
        assertEquals("Service notice", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("This agency account is suspended.", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        val buttons = dialog.findViewById<ViewGroup>(R.id.container)
        val labels = (0 until buttons.childCount).map { (buttons.getChildAt(it) as TextView).text.toString() }
        // The buttons supplied with the notice come first, in order, and the app's own quit button
        // comes last.
        assertEquals(listOf("Billing", "Support", dashboard.getString(R.string.quit)), labels)

        // Back must neither dismiss a critical notice nor end the session.
        dialog.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.isShowing)
        assertNotNull(Settings.getInstance().authToken)

        // Child 2 is the quit button, going by the labels above; it clears the token and opens the
        // sign-in screen.
        buttons.getChildAt(2).performClick()
        assertEquals(LoginMethodActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertNull(Settings.getInstance().authToken)
    }
}
