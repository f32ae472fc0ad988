package com.dranonia.carfaxforpolice.ecrash.ui.dashboard

import android.net.Uri
import com.dranonia.carfaxforpolice.Settings

object WebViewUtils {
    const val JAVASCRIPT_OBJ = "jsMessageHandler"

    /* JavaScript Keys */
    private const val SESSION_STORAGE_KEY_AUTH_TOKEN = "authToken"
    private const val SESSION_STORAGE_KEY_APP_USER = "appUser"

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
                " sessionStorage.setItem('${SESSION_STORAGE_KEY_APP_USER}','${Settings.getInstance().appUser?.replace("'", "\\'")}');"
    }

    /**
     * Reads the same two keys that getScriptForSettingSessionStorage writes.
     */
    fun getScriptForGettingSessionStorage(): String {
        return "javascript:" +
                "sessionStorage.getItem('${SESSION_STORAGE_KEY_AUTH_TOKEN}');" +
                " sessionStorage.getItem('${SESSION_STORAGE_KEY_APP_USER}');"
    }

    /**
     * True when the page has the scheme and host of baseUrl: the app's own pages, which alone get
     * the session and the bridge.
     */
    fun isSameOrigin(page: Uri?, baseUrl: String): Boolean {
        val base = Uri.parse(baseUrl)
        return page != null
                && base.scheme.equals(page.scheme, ignoreCase = true)
                && base.host.equals(page.host, ignoreCase = true)
    }
}
