/*
 * Contract for a WebView bridge: getMessage parses raw text into a web message, handleMessage
 * dispatches it, and postMessage sends a native message back.
 */
package com.dranonia.carfaxforpolice.web_views.interfaces

import com.dranonia.carfaxforpolice.utils.new_relic.CfpNewRelic

interface MessageHandler<T : WebMessage, Y : NativeMessage> {

    fun handleMessage(webMessage: T)

    fun getMessage(message: String?): T?

    fun postMessage(data: Y)

    fun recordParsingError(message: String?) {
        CfpNewRelic.recordWebParseException(mapOf(
                "Exception" to "Error while parsing message from webView to JSON",
                "Message" to message))
    }
}
