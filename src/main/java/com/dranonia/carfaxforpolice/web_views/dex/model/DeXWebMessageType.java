package com.dranonia.carfaxforpolice.web_views.dex.model;

/**
 * The seven values a DeXWebMessage's type can take.
 */
public enum DeXWebMessageType {
    updateCfxToken,
    cfxTokenExpired,
    dexPrintInit,
    redirectLocation,
    cameraPermission,
    dexPrintReport,
    runNativeScanner
}
