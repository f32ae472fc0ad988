/*
 * Runs Auth0's hosted web login and logout through WebAuthProvider, using the injected Auth0
 * account and a fixed connection name. Both flows build the same custom-scheme callback address
 * from the issuer.
 */
package com.dranonia.carfaxforpolice.login

import androidx.activity.ComponentActivity
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials

class DefaultAuth0LoginProvider(
    private val auth0: Auth0,
    private val issuer: String,
    val connectionName: String
) : Auth0LoginProvider {

    override fun startLogin(
        activity: ComponentActivity,
        callback: Callback<Credentials, AuthenticationException>
    ) {
        WebAuthProvider
            .login(auth0)
            .withConnection(connectionName)
            .withRedirectUri("cfp://$issuer/android/com.dranonia.carfaxforpolice/callback")
            .start(activity, callback)
    }

    override fun logout(
        activity: ComponentActivity,
        callback: Callback<Void?, AuthenticationException>
    ) {
        WebAuthProvider
            .logout(auth0)
            .withReturnToUrl("cfp://$issuer/android/com.dranonia.carfaxforpolice/callback")
            .withFederated()
            .start(activity, callback)
    }
}
