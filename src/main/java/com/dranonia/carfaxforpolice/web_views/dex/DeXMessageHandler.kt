/*
 * Connects the DeX web page to native code. getMessage parses the page's JSON into a
 * DeXWebMessage, returning null after recording the error when parsing fails. handleMessage maps
 * each known message type to one DeXListener callback and ignores the rest. postMessage sends
 * native data back into the page through window.postMessage.
 */
package com.dranonia.carfaxforpolice.web_views.dex

import android.webkit.WebView
import com.dranonia.carfaxforpolice.Config
import com.dranonia.carfaxforpolice.utils.Utils
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXNativeMessage
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessage
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessageType
import com.dranonia.carfaxforpolice.web_views.interfaces.MessageHandler
import com.google.gson.Gson

class DeXMessageHandler(private val webView: WebView?, private val listener: DeXListener) :
    MessageHandler<DeXWebMessage, DeXNativeMessage<Any>> {
    override fun handleMessage(webMessage: DeXWebMessage) {
        when (webMessage.type) {
            DeXWebMessageType.updateCfxToken -> listener.replaceToken(webMessage.data)
            DeXWebMessageType.cfxTokenExpired -> listener.logout()
            DeXWebMessageType.dexPrintInit -> listener.printCurrentPage(webMessage.url)
            DeXWebMessageType.redirectLocation -> listener.getLocation()
            DeXWebMessageType.cameraPermission -> listener.getCameraPermission()
            DeXWebMessageType.runNativeScanner -> listener.runNativeScanner()
            else -> {}
        }
    }

    /**
     * Gson gives null for a null message, so callers must handle null from both the success and
     * failure paths.
     */
    override fun getMessage(message: String?): DeXWebMessage? {
        return try {
            Gson().fromJson(message, DeXWebMessage::class.java)
        } catch (e: Exception) {
            recordParsingError(message)
            null
        }
    }

    override fun postMessage(data: DeXNativeMessage<Any>) {
        // The JSON is wrapped in double quotes, so the page receives a string to parse, and the
        // target origin limits delivery to a window at APP_DEX_BASE_URL.
        val javascript = "javascript: " +
            "window.postMessage(" +
                "\"${Utils.convertToJsonString(data)}\"," +
            "\"${Config.APP_DEX_BASE_URL}\"" +
            ")"
        // Nothing is sent when webView is null; posting runs the script on the WebView's thread.
        webView?.post { webView.evaluateJavascript(javascript, null) }
    }
}
