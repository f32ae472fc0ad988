package com.dranonia.carfaxforpolice.web_views.dex.model;

/**
 * Values for a DeXNativeMessage's type, nested or outer.
 */
public enum DeXNativeMessageType {
    dexPrintFinished,
    nativeScannerResult,
    onCloseNativeScanner
}
