/*
 * Shared constants for form validation, date output, intent extras, fragment tags, analytics event
 * names and per-state tables. All are static. The list and the map are built once at class load
 * and can be read from anywhere.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.app_constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConstants {
    /**
     * The scanned-input limit of 35 is above the 17 characters of a standard VIN given by
     * VIN_LENGTH.
     */
    public static final int MAX_SCANNED_VIN_LENGTH = 35;
    public static final int VIN_LENGTH = 17;
    /**
     * These are date pattern letters in SimpleDateFormat style, so DOB_OUTPUT_FORMAT renders a
     * date as, for example, "03/07/1990".
     */
    public static final String DOB_OUTPUT_FORMAT = "MM/dd/yyyy";
    public static final String MONTH_YEAR_OUTPUT_FORMAT = "MM/yyyy";
    public static final String YEAR_OUTPUT_FORMAT = "yyyy";

    /**
     * FormDataHelper compares dictionary output with this value and leaves the field empty when
     * they are equal.
     */
    public static final String NONE_OPTION = "-";
    /**
     * The spaces make the units join cleanly: "5" + " ft " + "10" + " in" reads "5 ft 10 in".
     */
    public static final String FEET_UNIT = " ft ";
    public static final String INCHES_UNIT = " in";
    public static final String REPORT_INTENT_KEY = "vhrVin";

    /**
     * The trailing * means these patterns also accept an empty string when matched against the
     * whole input.
     */
    public static final String ALPHANUMERIC_DASH_REGEX = "([a-zA-Z0-9-])*";
    public static final String ALPHANUMERIC_REGEX = "([a-zA-Z0-9])*";

    // CO License pattern
    public static final String CO_LICENSE_NUMBER_REGEX = "([0-9]|-)*";

    /**
     * The pattern accepts exactly one letter, A, B or C in either case, which agrees with the
     * maximum length of 1.
     */
    public static final String CO_LICENSE_CLASS_REGEX = "[ABCabc]{1}";
    public static final int CO_LICENSE_CLASS_MAX_LENGTH = 1;
    public static final String NULL = "null";
    /**
     * This is the HTTP status code for Unauthorized.
     */
    public static final int UNAUTHORIZED = 401;

    /**
     * These keys are separate from the outer class's constants. This REPORT_INTENT_KEY is
     * "VHR_VIN" while the outer one is "vhrVin", so sender and receiver must use the same one.
     */
    public static class IntentExtras {
        public static final String SELECTED_PARTY_TYPE_POSITION = "selected_party_type_position";
        public static final String PARTY_POSITION = "party_position";
        public static final String CRASH_REPORT = "crash_report";
        public static final String REPORT_INTENT_KEY = "VHR_VIN";
        public static final String VEHICLE_DOCUMENT_KEY = "VEHICLE_DOCUMENT_KEY";
        public static final String SCANNER_PARSED_DOCUMENT_KEY = "SCANNER_PARSED_DOCUMENT_KEY";
        public static final String SCANNER_PARSED_DOCUMENT_RAW_KEY = "SCANNER_PARSED_DOCUMENT_RAW_KEY";
        public static final String MULTIPLE_VINS_FETCHED = "MULTIPLE_VINS_FETCHED";
        public static final String FORM_DATA = "form_data";
        public static final String CASE_NUMBER = "case_number";
        public static final String IS_EDIT_REPORT = "is_edit_report";
        public static final String SHOULD_CREATE_NEW_REPORT = "should_create_new_report";
    }

    // Fetching fragments tags
    public static final String DRIVER_FETCHED_FIELDS = "DRIVER_FETCHED_FIELDS";
    public static final String VEHICLE_FETCHED_FIELDS = "VEHICLE_FETCHED_FIELDS";
    public static final String PASSENGER_FETCHED_FIELDS = "PASSENGER_FETCHED_FIELDS";

    // Party fragments tags
    public static final String PARTY_LIST_FRAGMENT = "party_list_fragment";
    public static final String PARTY_DETAILS_FRAGMENT = "party_details_fragment";
    public static final String DRIVER_FORM_FRAGMENT = "driver_form_fragment";
    public static final String ACCIDENT_FRAGMENT = "accident_fragment";
    public static final String VEHICLE_FORM_FRAGMENT = "vehicle_form_fragment";
    public static final String PASSENGER_FORM_FRAGMENT = "passenger_form_fragment";
    public static final String INSURANCE_FORM_FRAGMENT = "insurance_form_fragment";
    public static final String DRANONIA_FRAGMENT = "dranonia_fragment";

    // DEX
    public static final String CFP_MOBILE_EVENT_TYPE = "CfpMobile";
    public static final String DEX_DASHBOARD = "dexdashboard";
    public static final String PERMISSIONS_KEY = "permissions";
    public static final String AUTH_TOKEN_KEY = "authToken";
    public static final String APP_USER_KEY = "appUser";
    public static final int VHR_WEBVIEW_ID = 221133;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> STATES_WITH_RACE = Arrays.asList("LA",
            "CA");

    public static final String USER_AGENT = "Android PCA Mobile App/";

    // Custom event names
    public static class CustomEventNames {
        public static final String BACKEND_OPTIONS_PARSING_ERROR = "BACKEND_OPTIONS_PARSING_ERROR";

        public static final String VIN_NOT_AVAILABLE = "VIN_NOT_AVAILABLE";

        public static final String PARSE_MESSAGE_FROM_WEB_EXCEPTION = "PARSE_MESSAGE_FROM_WEB_EXCEPTION";

        public static final String USER_UPDATE_EXCEPTION = "USER_UPDATE_EXCEPTION";

        public static final String TOKEN_UPDATE_EXCEPTION = "TOKEN_UPDATE_EXCEPTION";

        public static final String CAMERA_PHOTO_LOCATION_ERROR = "CAMERA_PHOTO_LOCATION_ERROR";

    }

    /**
     * Double-brace initialization creates an anonymous HashMap subclass that stays mutable. A
     * state that is absent returns null from get: get("LA") gives 50 and get("CO") gives null.
     */
    public static final Map<String, Integer> MAX_CASE_NUMBER_LENGTHS = new HashMap<String, Integer>() {{
        put("LA", 50);
    }};
}
