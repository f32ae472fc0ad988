/*
 * Lets a web page ask the app for camera permission: the injected script defines
 * window.askMobilesForPermissions, which posts a cameraPermission message through jsMessageHandler
 * and returns a Promise whose resolver is kept on window.androidResolve. onAllow or onRefuse later
 * settles that Promise with true or false.
 */
package com.dranonia.carfaxforpolice.web_views

import android.webkit.WebView
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessageType

class CameraPermissionHandler(private val mWebView: WebView) {
    val scriptToOverrideNavigator: String
        get() = "if (!window.askMobilesForPermissions) {" +
                "window.askMobilesForPermissions = function() {" +
                    "if (window.webkit) {" +
                        "window.webkit.messageHandlers.jsMessageHandler.postMessage(JSON.stringify({type: '" +
                            DeXWebMessageType.cameraPermission.toString() +
                        "'}));" +
                    "}" +
                    "return new Promise((resolve) => {" +
                        "window.androidResolve = resolve;" +
                    "});" +
                "};" +
                "}"

    fun onAllow() {
        mWebView.post {
            // The guard skips the call when no Promise is waiting, since the resolver exists only
            // after the script ran.
            mWebView.loadUrl("javascript: window.androidResolve && window.androidResolve(true)")
        }
    }

    fun onRefuse() {
        mWebView.post {
            mWebView.loadUrl("javascript: window.androidResolve && window.androidResolve(false)")
        }
    }
}
