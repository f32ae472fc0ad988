package com.dranonia.carfaxforpolice;

public class Config {
    public static final String APP_BASE_URL = "https://www.agency-portal.example/api/";
    public static final String APP_DEX_BASE_URL = "https://www.agency-portal.example/dexDashboard/";
    /**
     * Built from APP_BASE_URL plus "ecrash/", so it ends in a slash like the other base URLs.
     */
    public static final String APP_ECRASH_BASE_URL = APP_BASE_URL + "ecrash/";
    public static final String APP_SCANNER_BASE_URL = "https://barcode-scanner.production.scanner-service.example/";
    public static final String APP_VHR_BASE_URL = "https://www.agency-portal.example/app/#/vhr/";
    public static final String CFP_FRONTEND_URL = "https://www.agency-portal.example/";
}
