/*
 * Logs a user out by way of Auth0, the backend and local Settings, and each path shown ends by
 * clearing local data and running onLogoutComplete. When Auth0 client configuration is present,
 * the Auth0 logout comes first. If it succeeds, the backend logout endpoint is called, and either
 * outcome of that call leads to local cleanup. An Auth0 failure or a thrown exception goes
 * straight to local cleanup. Settings is the shared state: it is read for the Auth0 configuration
 * and wiped at the end.
 */
package com.dranonia.carfaxforpolice.logout

import androidx.activity.ComponentActivity
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.RetrofitError
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.login.DefaultAuth0LoginProvider
import com.dranonia.carfaxforpolice.network.CsiService
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Response

/**
 * Manages complete logout flow including:
 * - Auth0 session logout
 * - Backend API logout
 * - Local storage cleanup
 */
class LogoutManager(
        private val activity: ComponentActivity,
        private val service: CsiService,
        private val onLogoutComplete: Runnable
) {
    /**
     * The same instance supplies the Auth0 client ID and domain and is cleared by
     * performLocalLogout.
     */
    private val settings: Settings = Settings.getInstance()

    /**
     * Performs complete logout:
     * 1. Auth0 logout
     * 2. Backend logout API call
     * 3. Local storage cleanup
     */
    fun performCompleteLogout() {
        // Without Auth0 client configuration, neither the Auth0 logout nor the backend logout is
        // attempted, and only local data is cleared.
        if (!settings.hasAuth0ClientConfiguration()) {
            performLocalLogout()
            return
        }

        performSsoLogout()
    }

    private fun performSsoLogout() {
        // runCatching only covers exceptions thrown while building Auth0 or starting the logout;
        // failures reported later arrive through the callback's onFailure instead.
        runCatching {
                    val auth0 =
                            Auth0(
                                    settings.getAuth0ClientId(),
                                    settings.getAuth0Domain()
                            )
                    val loginProvider =
                            DefaultAuth0LoginProvider(auth0, settings.getAuth0Domain(), "")
                    loginProvider.logout(
                            activity,
                            object : Callback<Void?, AuthenticationException> {
                                override fun onSuccess(result: Void?) {
                                    // The backend logout runs only after the Auth0 logout
                                    // succeeds, and the backend step then performs the local
                                    // cleanup itself.
                                    performBackendLogout()
                                }

                                override fun onFailure(error: AuthenticationException) {
                                    // Logout failed, still clean local data
                                    performLocalLogout()
                                }
                            }
                    )
                }
                .onFailure {
                    // If SSO logout fails, still clean up local data
                    performLocalLogout()
                }
    }

    private fun performBackendLogout(onComplete: (() -> Unit)? = null) {
        // With onComplete null, as in the only call here, the elvis falls through to
        // performLocalLogout; a non-null onComplete returns Unit, so it replaces local cleanup
        // rather than adding to it.
        val fallback: () -> Unit = {
            onComplete?.invoke() ?: performLocalLogout()
        }
        runCatching {
                    val call: Call<Any> = service.logout(JsonObject())
                    call.enqueue(
                            object : ErrorHandlingCallback<Any>(activity, null) {
                                // Success and failure both go to fallback, so the server's answer
                                // never stops local logout.
                                override fun success(response: Response<Any>?) {
                                    fallback()
                                }

                                override fun failure(error: RetrofitError<Any>) {
                                    fallback()
                                }
                            }
                    )
                }
                .onFailure { fallback() }
    }

    private fun performLocalLogout() {
        settings.logoutUser()
        settings.deleteAuth0Issuer()
        settings.deleteAuth0ClientId()
        // Runs last, so the callback sees settings whose user, Auth0 issuer and client ID are
        // already removed.
        onLogoutComplete.run()
    }
}
