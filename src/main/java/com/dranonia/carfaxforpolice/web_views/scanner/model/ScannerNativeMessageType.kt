/*
 * Commands the app can send to the page; each is serialized by its name.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model

enum class ScannerNativeMessageType {
    RESTART_PREVIEW,
    CHANGE_DEVICE,
    SET_TORCH,
    START_PREVIEW;
}
