/*
 * Callback that ScannerAPI calls when the scanner page HTML loads or fails.
 */
package com.dranonia.carfaxforpolice.network.scanner

interface OnScannerLoadedListener {
    fun onHtmlLoadSuccess(html: String?)
    fun onHtmlLoadFailure()
}
