/*
 * A Robolectric test of logging out a user whose login went through Auth0. It signs in, gives
 * Settings the test server's Auth0 client id and domain, and picks logout from the dashboard menu.
 * It then loads the logout page that the Auth0 SDK hands to its browser activity and waits for the
 * dashboard to finish. Last, it checks that the device forgot the session and that the backend now
 * refuses the old token.
 */
package com.dranonia.carfaxforpolice.logout

import android.net.Uri
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestBackend
import com.dranonia.carfaxforpolice.TestSession
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.login.LoginMethodActivity
import com.dranonia.carfaxforpolice.network.API
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Logout of a user who signed in through Auth0: the tenant session, then the backend session, then the device. */
@RunWith(RobolectricTestRunner::class)
class SsoLogoutTest {
    @Test
    fun logoutEndsTheAuth0AndBackendSessionsAndReturnsToSignIn() {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1")
        val settings = Settings.getInstance()
        // Kept so the end of the test can send it again and show the backend session is over.
        val token = settings.authToken
        // Both Auth0 values are set so Settings holds a client configuration; the final
        // assertFalse checks that logout cleared it.
        settings.setAuth0ClientId(TestBackend.server().auth0().clientId())
        settings.setAuth0Domain(TestBackend.server().auth0().domain())
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        // Registers a browser so the logout intent has an activity to resolve to.
        TestSession.installBrowser(dashboard.packageManager)

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.logout_action))
        // The Auth0 SDK passes the tenant logout URL to its browser activity in this extra.
        val logoutPage = shadowOf(dashboard).nextStartedActivity.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI")
        // Visits the logout page as the browser would; browse reports whether the visit succeeded.
        assertTrue(TestSession.browse(logoutPage.toString()))
        // Logout ends asynchronously; up to 400 rounds of 25 ms, about 10 seconds, stopping once
        // the dashboard is finishing.
        for (i in 0 until 400) {
            if (dashboard.isFinishing) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(LoginMethodActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertNull(settings.authToken)
        assertFalse(settings.hasAuth0ClientConfiguration())
        // Putting the old token back makes the next request carry it, so the 401 shows the backend
        // session ended, not just that the device dropped the token.
        settings.authToken = token
        assertEquals(401, API.getCsiService()!!.getUserPermissions().execute().code())
    }
}
