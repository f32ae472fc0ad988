/*
 * Declares browser-based Auth0 sign-in and sign-out for a hosting activity, with results delivered
 * asynchronously to Auth0 SDK callbacks.
 */
package com.dranonia.carfaxforpolice.login

import androidx.activity.ComponentActivity
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials

interface Auth0LoginProvider {

    fun startLogin(
        activity: ComponentActivity,
        callback: Callback<Credentials, AuthenticationException>
    )

    /**
     * A successful logout carries no payload, hence the nullable Void result type.
     */
    fun logout(
        activity: ComponentActivity,
        callback: Callback<Void?, AuthenticationException>
    )
}
