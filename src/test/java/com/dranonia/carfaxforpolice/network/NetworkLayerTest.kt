/*
 * Drives the app's Retrofit service from API against the test backend. A failed login is delivered
 * through an ErrorHandlingCallback enqueued on the service. A successful login is parsed by
 * LoginService. A permissions request then shows that the token in Settings is what authorises
 * calls, and that the token is not stored verbatim in the preferences file.
 */
package com.dranonia.carfaxforpolice.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.RetrofitError
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.TestBackend
import com.dranonia.carfaxforpolice.login.LoginService
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app's network layer (API, PcaInterceptor, Retrofit, ErrorHandlingCallback) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    @Before
    fun setUp() {
        // Makes sure the test server runs before any service is built or called.
        TestBackend.server()
    }

    @Test
    fun wrongPasswordAnswerFromInputAndStoredTokenSentNext() {
        val csi = API.getCsiService()!!
        // Written by the callback and read by the polling loop; null means no answer yet.
        var status: Int? = null
        csi.login("co.officer@agency.test", "wrong").enqueue(object : ErrorHandlingCallback<ResponseBody>() {
            // Only failure is overridden: a wrong password is expected to end here, carrying its
            // HTTP status.
            override fun failure(error: RetrofitError<ResponseBody>) {
                status = error.status
            }
        })
        // Up to 200 rounds of 25 ms, about 5 seconds, draining the main looper each round so the
        // callback gets to run.
        for (i in 0 until 200) {
            if (status != null) break
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(401, status)

        // execute blocks on the test thread; the raw body goes through the app's own parser, and
        // the state field shows the parse worked.
        val json = csi.login("co.officer@agency.test", "Patrol-CO-1").execute().body()!!.string()
        val user = LoginService.parseLoginUser(json)
        assertEquals("CO", user.state)

        // No token has been stored yet, so the request goes out without one and is refused.
        assertEquals(401, csi.getUserPermissions().execute().code())
        Settings.getInstance().authToken = user.authToken
        val stored = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("dranoniaPCA", Context.MODE_PRIVATE).all.values
        // Compares the token with every value in the app's preferences file; a match would mean it
        // was saved in plain text.
        assertFalse(stored.contains(user.authToken))
        // The same request now succeeds, so the token set in Settings is sent with later requests.
        assertEquals(200, csi.getUserPermissions().execute().code())
    }
}
