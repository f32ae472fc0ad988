/*
 * Builds JavaScript snippets that write the auth token and current app user from Settings into the
 * page's sessionStorage, or read them back.
 */
package com.dranonia.carfaxforpolice.web_views

import com.dranonia.carfaxforpolice.Settings

object WebViewUtils {
    const val JAVASCRIPT_OBJ = "jsMessageHandler"

    /**
     * Returns an empty string when token is false and either appUser is false or no user is
     * stored.
     */
    fun getScriptForSettingSessionStorage(token: Boolean, appUser: Boolean): String {
        val builder = StringBuilder()
        if (token) {
            val authToken = Settings.getInstance().authToken
            builder.append("javascript:sessionStorage.setItem('authToken','").append(authToken).append("'); ")
        }
        val currentUser = Settings.getInstance().appUser
        if (appUser && currentUser != null) {
            // The user's string form is pasted in as a JavaScript expression, so it must already
            // be valid script such as a JSON object.
            builder.append("sessionStorage.setItem('appUser', JSON.stringify(").append(currentUser).append("));")
        }
        return builder.toString()
    }

    fun getScriptForGettingSessionStorage(token: Boolean, appUser: Boolean): String {
        val builder = StringBuilder()
        if (token) {
            builder.append("javascript:sessionStorage.getItem('authToken'); ")
        }
        if (appUser) {
            builder.append("sessionStorage.getItem('appUser')")
        }
        return builder.toString()
    }
}
