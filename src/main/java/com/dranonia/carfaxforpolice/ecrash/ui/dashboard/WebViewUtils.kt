package com.dranonia.carfaxforpolice.ecrash.ui.dashboard

import com.dranonia.carfaxforpolice.Settings

object WebViewUtils {
    const val JAVASCRIPT_OBJ = "jsMessageHandler"

    /* JavaScript Keys */
    private const val SESSION_STORAGE_KEY_AUTH_TOKEN = "authToken"
    private const val SESSION_STORAGE_KEY_USER_EMAIL = "appUser"

    /**
     * Builds a js script that stores the auth token and the app user in the session storage.
     *
     * @return resulted js script
     */
    fun getScriptForSettingSessionStorage(): String {
        // The "javascript:" prefix lets this string be loaded as a URL. Single quotes in appUser
        // are escaped so the value stays inside its quoted literal.
        return "javascript:" +
                "sessionStorage.setItem('${SESSION_STORAGE_KEY_AUTH_TOKEN}','${Settings.getInstance().authToken}');" +
                " sessionStorage.setItem('${SESSION_STORAGE_KEY_USER_EMAIL}','${Settings.getInstance().appUser?.replace("'", "\\'")}');"
    }

    /**
     * Reads the same two keys that getScriptForSettingSessionStorage writes.
     */
    fun getScriptForGettingSessionStorage(): String {
        return "javascript:" +
                "sessionStorage.getItem('${SESSION_STORAGE_KEY_AUTH_TOKEN}');" +
                " sessionStorage.getItem('${SESSION_STORAGE_KEY_USER_EMAIL}');"
    }
}
