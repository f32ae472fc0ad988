/*
 * Adds the app User-Agent and an Authorization header built from the token in Settings to every
 * request through it. Once after addTimeZone is set, it also adds a Time-Zone header. On a 200
 * response carrying X-Auth-Refresh, it saves the new token to Settings and its own token field, so
 * later requests send it.
 */
package com.dranonia.carfaxforpolice.network

import com.dranonia.carfaxforpolice.Settings
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import java.util.TimeZone
import okhttp3.Interceptor
import okhttp3.Response

// Interceptor implementation for including the auth token for the user's session
class PcaInterceptor(private val prefixTokenWithJWT: Boolean = true) : Interceptor {
    companion object {
        /**
         * Shared by all instances: setting it true makes the next request through any interceptor
         * carry the time zone.
         */
        var addTimeZone: Boolean = false
        private const val AUTH_REFRESH_HEADER = "X-Auth-Refresh"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val USER_AGENT_HEADER = "User-Agent"
        private const val JWT = "JWT"
        private const val TIME_ZONE = "Time-Zone"

    }

    /**
     * Starts empty; set from refreshed tokens here and through API's token setters.
     */
    var token: String? = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        // With prefixTokenWithJWT false the raw token is sent; every construction in API uses the
        // default.
        val jwt = if (prefixTokenWithJWT) "$JWT " else ""

        val requestBuilder = chain.request().newBuilder()
            .addHeader(USER_AGENT_HEADER, "Android PCA Mobile App/" + Settings.getInstance().getAppVersion())
            .addHeader(AUTHORIZATION_HEADER, "$jwt${Settings.getInstance().getAuthToken()}")
        // Checked and cleared under one lock, so only one request sends it.
        val sendTimeZone = synchronized(PcaInterceptor) { addTimeZone.also { addTimeZone = false } }
        if (sendTimeZone) {
            val tz = TimeZone.getDefault()
            // The header carries the zone ID, for example America/Chicago.
            requestBuilder.addHeader(TIME_ZONE, tz.id)
        }

        // Builds the request through New Relic's OkHttp instrumentation hook instead of
        // requestBuilder.build().
        val request = OkHttp3Instrumentation.build(requestBuilder)

        val response: Response = chain.proceed(request)
        val authToken: String? = response.header(AUTH_REFRESH_HEADER)
        // Only a 200 response updates the token; a refresh header on any other status is ignored.
        if (response.code == 200 && authToken != null) {
            token = authToken
            Settings.getInstance().setAuthToken(authToken)
        }
        return response
    }
}
