/*
 * Reports barcode scanner failures to the user and to monitoring. handle logs the error and
 * records a New Relic custom event named by the error type. It then shows a short parse-error
 * toast. showDialog raises a cancelable warning dialog with one OK button.
 */
package com.dranonia.carfaxforpolice.utils

import android.app.Activity
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil
import com.dranonia.carfaxforpolice.utils.error.type.ScannerErrorType
import com.newrelic.agent.android.NewRelic

object ScannerErrorHandler {

    private const val TAG = "ScannerError"

    @JvmStatic
    fun handle(barcode: String, activity: Activity, e: Exception?, scannerErrorType: ScannerErrorType) {
        LogUtil.LOGE(TAG, scannerErrorType.message, e)
        // Only the first 30 characters of the barcode are sent with the event
        val barcodeSnippet = barcode.substring(0, Math.min(30, barcode.length))
        // A 45-character barcode sends characters 0 to 29, while a 10-character one is sent whole.
        val map = mapOf("barcodeSnippet" to barcodeSnippet)
        NewRelic.recordCustomEvent(scannerErrorType.eventType, map)
        Utils.displayToastByText(activity, activity.getString(R.string.scanner_parse_error_message), Toast.LENGTH_SHORT)
    }

    /**
     * These annotations let Java callers use showDialog(activity) and get the default
     * scanner-unavailable message.
     */
    @JvmStatic
    @JvmOverloads
    fun showDialog(activity: Activity?, @StringRes message: Int = R.string.scanner_not_available) {
        // A null activity throws here even though the parameter is nullable.
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.warning)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show()
    }

}
