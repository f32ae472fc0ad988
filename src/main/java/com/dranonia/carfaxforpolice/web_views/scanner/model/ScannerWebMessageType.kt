/*
 * Event names sent by the page; Gson matches them by exact name, so cameraPermission must keep its
 * lowercase spelling.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model

enum class ScannerWebMessageType {
    SCANNER_READY,
    SWITCH_SUPPORTED,
    RESULT,
    TORCH_SUPPORTED,
    CHANGE_DEVICE_COMPLETED,
    CAMERA_NOT_PERMITTED,
    CAMERA_ERROR,
    PARSING_ERROR,
    PARSING,
    REFETCH,
    cameraPermission;
}
