package com.dranonia.carfaxforpolice.login

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestBackend
import com.dranonia.carfaxforpolice.TestSession
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.network.API
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.Response

/** The dialogs ErrorHandlingCallback opens for a signed-in user: relogin on 401 and backend-described ones. */
@RunWith(RobolectricTestRunner::class)
class SessionDialogsTest {
    @Before
    fun signIn() {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1")
    }

    private fun errorDialog(activity: Activity): DialogFragment? =
        activity.fragmentManager.findFragmentByTag("errorDialog") as DialogFragment?

    @Test
    fun expiredSessionAsksToSignInAgainAndClearsIt() {
        Settings.getInstance().authToken = "expired-session"
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        for (i in 0 until 400) {
            if (errorDialog(dashboard) != null) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        val relogin = errorDialog(dashboard) as ReloginDialogFragment
        (relogin.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(dashboard).nextStartedActivity
        assertEquals(LoginMethodActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(Settings.getInstance().authToken)
        assertNull(Settings.getInstance().appUser)
    }

    @Test
    fun criticalBackendMessageShowsItsTitleAndButtonsAndQuitSignsOut() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val body = """{"errorTitle":"Service notice","errorMessage":"This agency account is suspended.","critical":true,
            "buttons":[{"label":"Billing","url":"https://billing.example/"},{"label":"Support","url":"https://support.example/"}]}"""
        object : ErrorHandlingCallback<ResponseBody>(activity) {}
            .onResponse(API.getCsiService()!!.getUserPermissions(), Response.error(400, body.toResponseBody("application/json".toMediaType())))
        ShadowLooper.idleMainLooper()

        val dialog = errorDialog(activity)!!.dialog
        assertEquals("Service notice", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("This agency account is suspended.", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        val buttons = dialog.findViewById<ViewGroup>(R.id.container)
        val labels = (0 until buttons.childCount).map { (buttons.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Billing", "Support", activity.getString(R.string.quit)), labels)

        buttons.getChildAt(2).performClick()
        assertEquals(LoginMethodActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(Settings.getInstance().authToken)
    }
}
