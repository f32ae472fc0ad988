/*
 * Outgoing message: a command type plus an optional payload, serialized whole to JSON.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model

import com.dranonia.carfaxforpolice.web_views.interfaces.NativeMessage

data class ScannerNativeMessage(var type: ScannerNativeMessageType, var value: Any? = null) : NativeMessage
