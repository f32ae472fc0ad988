/*
 * Connects a scanner web page with native code in both directions. getMessage turns incoming JSON
 * text into a ScannerWebMessage, and handleMessage routes it by type to one ScannerListener
 * callback. postMessage serializes a ScannerNativeMessage and runs it in the WebView as a
 * window.postMessage call.
 */
package com.dranonia.carfaxforpolice.web_views.scanner

import android.webkit.WebView
import com.dranonia.carfaxforpolice.web_views.interfaces.MessageHandler
import com.dranonia.carfaxforpolice.web_views.scanner.model.GsonParser
import com.dranonia.carfaxforpolice.web_views.scanner.model.ScannerNativeMessage
import com.dranonia.carfaxforpolice.web_views.scanner.model.ScannerWebMessage
import com.dranonia.carfaxforpolice.web_views.scanner.model.ScannerWebMessageType
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DocumentFactory
import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation

class ScannerMessageHandler(private val webView: WebView?, private val listener: ScannerListener)
    : MessageHandler<ScannerWebMessage, ScannerNativeMessage> {

    override fun handleMessage(webMessage: ScannerWebMessage) {
        when (webMessage.type) {
            ScannerWebMessageType.SCANNER_READY -> listener.onScannerReady()
            ScannerWebMessageType.SWITCH_SUPPORTED -> listener.onSwitchSupported()
            // onResult gets both the DocumentFactory output and the raw value.
            ScannerWebMessageType.RESULT -> listener.onResult(DocumentFactory.parse(webMessage.value), webMessage.value)
            // The value may be a JSON boolean or a string such as "true"; the private toBoolean
            // below accepts both.
            ScannerWebMessageType.TORCH_SUPPORTED -> listener.onTorchSupportedInfo(webMessage.value.toBoolean())
            ScannerWebMessageType.CHANGE_DEVICE_COMPLETED -> listener.onChangeDeviceCompleted()
            ScannerWebMessageType.CAMERA_NOT_PERMITTED -> listener.onCameraNotPermitted()
            ScannerWebMessageType.CAMERA_ERROR -> listener.onCameraError()
            ScannerWebMessageType.PARSING_ERROR -> listener.onParsingError()
            ScannerWebMessageType.PARSING -> listener.onParsingStart()
            ScannerWebMessageType.REFETCH -> listener.onRefetch()
            ScannerWebMessageType.cameraPermission -> listener.onCameraPermissionRequest()
            // Gson maps an unrecognised type name to null, so such messages are ignored without
            // any callback.
            null -> {}
        }
    }

    /**
     * Any exception while parsing is reported through recordParsingError and yields null instead
     * of propagating.
     */
    override fun getMessage(message: String?): ScannerWebMessage? {
        return try {
            return GsonInstrumentation.fromJson(GsonParser.instance, message, ScannerWebMessage::class.java)
        } catch (e: Exception) {
            recordParsingError(message)
            null
        }
    }

    override fun postMessage(data: ScannerNativeMessage) {
        Gson().let {gson ->
            // serialization goes through New Relic's Gson instrumentation
            val json = if(gson !is Gson) gson.toJson(data) else GsonInstrumentation.toJson(gson, data)
            // Backslashes are escaped before quotes so that the escapes added for quotes aren't
            // doubled: {"value":true} becomes window.postMessage("{\"value\":true}"), which hands
            // the page a string.
            val jsonData = "javascript: window.postMessage(\"${json.replace("\\", "\\\\").replace("\"", "\\\"")}\")"

            this.webView?.apply {
                // The call is queued on the view's UI thread, where evaluateJavascript must run;
                // with a null webView the message is dropped.
                post {
                    this.evaluateJavascript(jsonData, null)
                }
            }
        }
    }

    /**
     * A Boolean passes through and a String is parsed case-insensitively, so "TRUE" gives true;
     * null, other strings and other types such as a Double 1.0 all give false.
     */
    private fun Any?.toBoolean(): Boolean {
        if (this is Boolean) return this
        return try {
            java.lang.Boolean.parseBoolean(this as String?)
        }
        catch (_: Exception) {
            false
        }
    }
}
