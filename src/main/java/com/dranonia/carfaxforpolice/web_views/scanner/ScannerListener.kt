/*
 * Callbacks for scanner events reported by the page, one per ScannerWebMessageType value;
 * ScannerMessageHandler calls exactly one of them for each recognised message.
 */
package com.dranonia.carfaxforpolice.web_views.scanner

import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.BaseDocument

interface ScannerListener {
    fun onScannerReady()
    fun onSwitchSupported()
    fun onResult(document: BaseDocument?, rawJson: Any?)
    fun onTorchSupportedInfo(supported: Boolean)
    fun onChangeDeviceCompleted()
    fun onCameraNotPermitted()
    fun onCameraError()
    fun onParsingError()
    fun onParsingStart()
    fun onRefetch()
    fun onCameraPermissionRequest()
}
