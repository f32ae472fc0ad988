package com.dranonia.carfaxforpolice.logout

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.auth0.android.provider.WebAuthProvider
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestBackend
import com.dranonia.carfaxforpolice.TestSession
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.login.LoginMethodActivity
import com.dranonia.carfaxforpolice.network.API
import java.net.HttpURLConnection
import java.net.URL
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
        val token = settings.authToken
        settings.setAuth0ClientId(TestBackend.server().auth0().clientId())
        settings.setAuth0Domain(TestBackend.server().auth0().domain())
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.browser"
                name = "Browser"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
            }
        }
        shadowOf(dashboard.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser)

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.logout_action))
        val logoutPage = shadowOf(dashboard).nextStartedActivity.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI")
        val tenant = URL(logoutPage.toString()).openConnection() as HttpURLConnection
        tenant.instanceFollowRedirects = false
        assertTrue(WebAuthProvider.resume(Intent(Intent.ACTION_VIEW, Uri.parse(tenant.getHeaderField("Location")))))
        for (i in 0 until 400) {
            if (dashboard.isFinishing) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(LoginMethodActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        assertNull(settings.authToken)
        assertFalse(settings.hasAuth0ClientConfiguration())
        settings.authToken = token
        assertEquals(401, API.getCsiService()!!.getUserPermissions().execute().code())
    }
}
