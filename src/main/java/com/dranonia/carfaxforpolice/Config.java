package com.dranonia.carfaxforpolice;

/**
 * Base URLs of the app's servers. The JVM system property "cfp.server" (e.g. http://127.0.0.1:8080),
 * when set, points every one of them at that server, keeping each URL's path; unset, the
 * production hosts below stay.
 */
public class Config {
    public static final String SERVER_PROPERTY = "cfp.server";
    public static final String APP_BASE_URL = at("https://www.agency-portal.example/api/");
    public static final String APP_DEX_BASE_URL = at("https://www.agency-portal.example/dexDashboard/");
    /**
     * Built from APP_BASE_URL plus "ecrash/", so it ends in a slash like the other base URLs.
     */
    public static final String APP_ECRASH_BASE_URL = APP_BASE_URL + "ecrash/";
    public static final String APP_SCANNER_BASE_URL = at("https://barcode-scanner.production.scanner-service.example/");
    public static final String APP_VHR_BASE_URL = at("https://www.agency-portal.example/app/#/vhr/");
    public static final String CFP_FRONTEND_URL = at("https://www.agency-portal.example/");

    private static String at(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server.replaceAll("/+$", "") + url.substring(url.indexOf('/', "https://".length()));
    }
}
