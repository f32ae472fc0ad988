/*
 * Holds the shared constants: fragment tags, date patterns, VIN lengths, the HTTP unauthorized
 * status, a user-agent prefix, height unit text and the keys used to pass data between screens.
 * The nested IntentExtras groups the keys for intent extras. None of these has behavior; each is a
 * compile-time constant, so a sender and a receiver using the same key name must keep the same
 * string value.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util;

/**
 * Class containing commonly used constants across the app, for example key-value pairs used throughout this app
 * as mechanism to pass data within the bundle for intents
 */
public class AppConstants {
    public static final String DEX_DASHBOARD = "dexdashboard";

    /**
     * HTTP status code 401, Unauthorized.
     */
    public static final int UNAUTHORIZED = 401;

    /**
     * Date pattern for month and year, for example 03/2020.
     */
    public static final String MONTH_YEAR_OUTPUT_FORMAT = "MM/yyyy";

    public static final String YEAR_OUTPUT_FORMAT = "yyyy";

    /**
     * Full date pattern for month, day and year, for example 03/15/2020.
     */
    public static final String DOB_OUTPUT_FORMAT = "MM/dd/yyyy";

    /**
     * Each fragment tag must be unique, because a shared value would make a lookup find the wrong
     * fragment.
     */
    public static final String ACCIDENT_FRAGMENT = "accident_fragment";

    public static final String DRANONIA_FRAGMENT = "dranonia_fragment";

    public static final String PARTY_DETAILS_FRAGMENT = "party_details_fragment";

    public static final String PARTY_LIST_FRAGMENT = "party_list_fragment";

    public static final String DRIVER_FORM_FRAGMENT = "driver_form_fragment";

    public static final String PASSENGER_FORM_FRAGMENT = "passenger_form_fragment";

    public static final String VEHICLE_FORM_FRAGMENT = "vehicle_form_fragment";

    public static final String INSURANCE_FORM_FRAGMENT = "insurance_form_fragment";

    /**
     * Upper limit on the length of scanned VIN input, which is longer than the standard VIN.
     */
    public static final int MAX_SCANNED_VIN_LENGTH = 35;

    /**
     * A standard vehicle identification number has 17 characters.
     */
    public static final int VIN_LENGTH = 17;

    /**
     * Placeholder text for the empty choice.
     */
    public static final String NONE_OPTION = "-";

    /**
     * The literal four-letter text, not a null reference.
     */
    public static final String NULL = "null";

    /**
     * The trailing slash is part of the value.
     */
    public static final String USER_AGENT = "Android PCA Mobile App/";

    //Translation unit for the height in feet
    public static final String FEET_UNIT = " ft ";

    //Translation unit for the height in inches
    public static final String INCHES_UNIT = " in";

    public static final String AUTH_TOKEN_KEY = "authToken";

    public static final String APP_USER_KEY = "appUser";

    /**
     * The key's value is "html", which differs from its constant name.
     */
    public static final String REPORT_INTENT_KEY = "html";

    public static class IntentExtras {

        public static final String CRASH_REPORT = "crash_report";

        public static final String IS_EDIT_REPORT = "is_edit_report";

        public static final String PARTY_POSITION = "party_position";

        public static final String SELECTED_PARTY_TYPE_POSITION = "selected_party_type_position";

        public static final String CASE_NUMBER = "case_number";

        public static final String SHOULD_CREATE_NEW_REPORT = "should_create_new_report";

        /**
         * These three keys use upper-case values, unlike the other extras.
         */
        public static final String SCANNER_PARSED_DOCUMENT_KEY = "SCANNER_PARSED_DOCUMENT_KEY";

        public static final String VEHICLE_DOCUMENT_KEY = "VEHICLE_DOCUMENT_KEY";

        public static final String MULTIPLE_VINS_FETCHED = "MULTIPLE_VINS_FETCHED";

        public static final String FORM_DATA = "form_data";
    }
}
