/*
 * Drives the sign-in screen through the Compose test rule and checks what each path leaves behind:
 * the error dialog shown, the next activity started, and what the shared Settings singleton holds.
 * Each test gets a fresh backend and screen in setUp, and the screen is closed in tearDown. The
 * helpers are meant to be used in order: submit fills in the form, expectError reads and dismisses
 * the error dialog so the form can be used again, and nextScreen takes the next started intent off
 * the queue. Settings is not reset here, so a test that needs the terms screen skipped calls
 * setAcceptedTerms itself.
 */
package com.dranonia.carfaxforpolice.login

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestBackend
import com.dranonia.carfaxforpolice.TestSession
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.network.API
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sign-in jobs from the launcher screen against the stand-in backend and Auth0 tenant, on a
 * phone-sized screen (the default one cuts off the button under the password field).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreenTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity, and the rule then
     * finds whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each use calls Settings.getInstance() again instead of keeping the
     * instance from when the test object was built.
     */
    private val settings get() = Settings.getInstance()
    private lateinit var screen: ActivityScenario<LoginMethodActivity>

    @Before
    fun setUp() {
        TestBackend.server()
        screen = ActivityScenario.launch(LoginMethodActivity::class.java)
    }

    @After
    fun tearDown() = screen.close()

    /**
     * Fetching all matches gives an empty list when nothing is shown, where onNodeWithTag would
     * fail the test.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * This waits at most 400 × 25 ms, which is about 10 s of sleep. On timeout it returns without
     * failing, so the assertion that follows reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 400) {
            if (condition()) return
            Thread.sleep(25)
            // waitForIdle lets pending recompositions and main-looper work run before the next
            // check.
            compose.waitForIdle()
        }
    }

    /** Types the email and continues; with a password, signs in once the password field shows. */
    private fun submit(email: String, password: String? = null) {
        compose.onNodeWithTag("email_input").performTextReplacement(email)
        compose.onNodeWithTag("btn_next").performClick()
        // Without a password it stops after the email step, which the SSO path needs because its
        // next step leaves the app.
        if (password != null) {
            waitFor { shown("password_field") }
            compose.onNodeWithTag("password_field").performTextReplacement(password)
            compose.onNodeWithTag("btn_next").performClick()
        }
    }

    private fun expectError(id: Int) {
        waitFor { shown("errorMessage") }
        compose.onNodeWithTag("errorMessage").assertTextEquals(app.getString(id))
        // The dialog is dismissed so that later input reaches the form underneath.
        compose.onNodeWithTag("btn_ok").performClick()
    }

    private fun nextScreen(): Intent? {
        // peek leaves the intent queued, and nextStartedActivity then removes it, so each call
        // yields the next intent in start order.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Plays the browser: the tenant signs in the given user and its redirect comes back to the app. */
    private fun signInThroughAuth0(email: String) {
        TestSession.installBrowser(app.packageManager)
        submit(email)
        // The started intent carries the authorize URI in this extra.
        val authorize = nextScreen()!!.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI")
        // The email is appended with "&", which assumes the authorize URI already has a query
        // string.
        assertTrue(TestSession.browse("$authorize&login_hint=$email"))
    }

    @Test
    fun emailStepShowsThePasswordFieldOrSaysWhyNot() {
        // Nothing has been typed yet, so this submits an empty email.
        compose.onNodeWithTag("btn_next").performClick()
        expectError(R.string.please_enter_email)

        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = network.activeNetworkInfo
        // A null active network makes the device look offline. The saved network info is restored
        // afterwards so the later steps reach the backend.
        shadowOf(network).setActiveNetworkInfo(null)
        submit("la.officer@agency.test")
        expectError(R.string.no_internet)
        shadowOf(network).setActiveNetworkInfo(connected)

        // is-sso: 400 for a malformed address, 401 for a locked account, 404 for a password account.
        submit("la.officer.agency.test")
        expectError(R.string.invalid_email)
        submit("locked@agency.test")
        expectError(R.string.account_locked)
        submit("la.officer@agency.test")
        waitFor { shown("password_field") }
        assertTrue(shown("password_field"))
    }

    @Test
    fun passwordSignInStoresTheSessionAndOpensTheDashboard() {
        settings.setAcceptedTerms()
        // An empty string, unlike null, goes past the email step and submits a blank password.
        submit("la.officer@agency.test", "")
        expectError(R.string.please_enter_password)

        compose.onNodeWithTag("password_field").performTextReplacement("Patrol-LA-2")
        compose.onNodeWithTag("btn_next").performClick()
        expectError(R.string.invalid_credentials)
        // A rejected password clears the field.
        compose.onNodeWithTag("password_field").assertTextEquals("")

        compose.onNodeWithTag("password_field").performTextReplacement("Patrol-LA-1")
        compose.onNodeWithTag("btn_next").performClick()
        assertEquals(DashBoardActivity::class.java.name, nextScreen()!!.component!!.className)
        assertEquals("LA", settings.agencyState)
        // A successful permissions call shows that the stored session is accepted by the API.
        assertEquals(200, API.getCsiService()!!.getUserPermissions().execute().code())
    }

    @Test
    fun migrationNeededAccountKeepsNothing() {
        settings.setAcceptedTerms()
        submit("migrate@agency.test", "Patrol-MG-1")
        expectError(R.string.security_update)
        // The email field is cleared as well, and neither a token nor a started activity remains.
        compose.onNodeWithTag("email_input").assertTextEquals("")
        assertNull(settings.authToken)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun firstSignInAsksForTheTermsAndAcceptStoresTheSession() {
        submit("co.officer@agency.test", "Patrol-CO-1")
        // Terms were not accepted in this test, so the terms screen opens first and no token is
        // stored until the user accepts.
        val terms = nextScreen()!!
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)
        assertNull(settings.authToken)

        // The same terms intent is used twice: declining returns to sign-in and stores nothing,
        // while accepting opens the dashboard and stores the intent's "token" extra.
        Robolectric.buildActivity(TermsActivity::class.java, terms).setup().get()
            .findViewById<android.view.View>(R.id.declineTermsButton).performClick()
        assertEquals(LoginMethodActivity::class.java.name, nextScreen()!!.component!!.className)
        assertNull(settings.authToken)

        Robolectric.buildActivity(TermsActivity::class.java, terms).setup().get()
            .findViewById<android.view.View>(R.id.acceptTermsButton).performClick()
        assertEquals(DashBoardActivity::class.java.name, nextScreen()!!.component!!.className)
        assertTrue(settings.acceptedTerms)
        assertEquals("CO", settings.agencyState)
        assertEquals(terms.getStringExtra("token"), settings.authToken)
        assertEquals(200, API.getCsiService()!!.getUserPermissions().execute().code())
    }

    @Test
    fun ssoSignInExchangesTheAuth0TokenAndOpensTheDashboard() {
        settings.setAcceptedTerms()
        signInThroughAuth0("sso.officer@sso-agency.test")
        assertEquals(DashBoardActivity::class.java.name, nextScreen()!!.component!!.className)
        assertNotNull(settings.authToken)
        // The stored client id must match the tenant the backend provided.
        assertEquals(TestBackend.server().auth0().clientId(), settings.auth0ClientId)
    }

    @Test
    fun ssoUserWithoutRoleDateIsNotSignedIn() {
        settings.setAcceptedTerms()
        signInThroughAuth0("sso.norole@sso-agency.test")
        // A user without a role gets the role set-up message and no token.
        expectError(R.string.set_up_role_notification)
        assertNull(settings.authToken)
    }
}
