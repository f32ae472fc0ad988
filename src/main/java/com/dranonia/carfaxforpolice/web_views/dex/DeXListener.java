/*
 * Callbacks for token replacement, native scanning, camera permission, location, printing and
 * logout.
 */
package com.dranonia.carfaxforpolice.web_views.dex;

public interface DeXListener {
    void replaceToken(String token);
    void runNativeScanner();
    void getCameraPermission();
    void getLocation();
    void printCurrentPage(String jobInfo);
    void logout();
}
