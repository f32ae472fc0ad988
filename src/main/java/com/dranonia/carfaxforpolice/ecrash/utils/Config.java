/*
 * Holds the base web addresses the app uses, as compile-time string constants, so every endpoint
 * root is set in one place.
 */
package com.dranonia.carfaxforpolice.ecrash.utils;

public class Config {
    /**
     * Each base ends in a slash, so relative paths can be appended directly.
     */
    public static final String APP_BASE_URL = "https://api.vehiclehistory.example/api/";
    public static final String APP_ECRASH_BASE_URL = "https://www.vehiclehistory.example/api/ecrash/";
    public static final String APP_DEX_BASE_URL = "https://www.vehiclehistory.example/dexDashboard/";
    public static final String APP_SCANNER_BASE_URL = "https://barcode-scanner.reportsvendor.example/";
    /**
     * Text appended here lands after the '#', in the URL fragment, which browsers do not send to
     * the server.
     */
    public static final String APP_VHR_BASE_URL = "https://www.vehiclehistory.example/app/#/vhr/";
    public static final String CFP_FRONTEND_URL = "https://www.vehiclehistory.example/";
}
