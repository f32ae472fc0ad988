/*
 * Collects the JSON member names used to read and write crash report form data, so code that
 * builds or reads the report tree spells each key one way. The top-level constants cover the
 * report, parties, drivers, vehicles, insurance and passengers. The nested LAFormDataKeys class
 * holds a second set that repeats many of the same strings and adds a few of its own. Every member
 * is a String constant, and the class cannot be instantiated.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys;

/**
 * All keys are static final String literals, so they are compile-time constants inlined wherever
 * they are used, including through the static import in FormData.
 */
public class FormDataKeys {

    public final static String DRIVER = "driver";
    public final static String PERSON = "person";
    public final static String VEHICLE_INFORMATION = "vehicleInformation";
    public final static String PARTIES_INVOLVED = "partiesInvolved";
    /**
     * Names the member that holds the report's form tree; FormData creates it as an empty object
     * when it is absent before reaching the parties.
     */
    public final static String FORM_DATA = "formData";
    public final static String NCIC_COLOR = "ncicColor";
    /**
     * FormData reads this from the start-edit-session response and adds it to the body sent when
     * saving, then removes it again before the saved copy becomes the new baseline.
     */
    public final static String SESSION_ID = "sessionId";
    public final static String VEHICLE_DETAILS = "vehicleDetails";
    public final static String OWNER = "owner";

    public final static String VIN = "vin";
    public final static String MAKE = "make";
    public final static String SUBTYPE = "subType";

    public final static String TYPE = "type";
    public final static String MODEL = "model";
    public final static String YEAR = "year";
    public final static String COLOR = "color";
    /**
     * Spelled licence with a c, unlike LICENSE_NUMBER and LICENSE; member lookups compare strings
     * exactly, so this key only finds members spelled licencePlateNo.
     */
    public final static String LICENCE_PLATENO = "licencePlateNo";

    public final static String PLATE_EXPIRATION = "plateExpiration";
    public final static String PLATE_EXP_DATE = "plateExpDate";
    public final static String ORIGINAL_VALUE = "originalValue";
    public final static String STREET_ADDRESS = "streetAddress";
    public final static String STREET_NAME = "streetName";

    public final static String FIRST_NAME = "firstName";

    public final static String MIDDLE_NAME = "middleName";
    public final static String LAST_NAME = "lastName";
    public final static String DATE_OF_BIRTH = "dateOfBirth";

    public final static String ZIP = "zip";
    public final static String STATE = "state";
    /**
     * Holds the same string as STATE, so either constant addresses the same member.
     */
    public final static String state = "state";
    public final static String CITY = "city";
    public final static String COUNTRY = "country";
    public final static String NUMBER = "number";
    public final static String APT_NO = "aptNo";

    public final static String PHONE = "phone";
    public final static String ALTERNATE_PHONE = "alternatePhone";
    public final static String INSURANCE = "insurance";
    public final static String LICENSE_NUMBER = "licenseNumber";

    public final static String RACE = "race";
    public final static String EXPIRATION_DATE = "expirationDate";
    /**
     * The constant name differs from its value: it addresses the member named gender, the same
     * string as LAFormDataKeys.GENDER.
     */
    public final static String SEX = "gender";
    public final static String LICENSE = "license";
    /**
     * FormData creates this object and the LICENSE object inside each driver and each new
     * passenger, and for state PA it also writes passenger license data into this object.
     */
    public final static String NAME_AND_ADDRESS = "nameAndAddress";

    public final static String VALUE = "value";
    /**
     * Used by FormData.setPartyType as the member inside the subType object that carries the
     * option's own key.
     */
    public final static String KEY = "key";
    public final static String ODOMETER_READING = "odometerReading";
    public final static String CLASS = "class";

    public final static String EXPLANATION = "explanation";
    public final static String POLICY_NUMBER = "policyNumber";
    public final static String EXP_DATE = "expDate";
    public final static String TAG_YEAR = "tagYear";

    public final static String NHTSA_MAKE = "nhtsaMake";
    public final static String NHTSA_MODEL = "nhtsaModel";
    public final static String NHTSA_MAKE_MODEL = "nhtsaMakeModel";
    public final static String NO_PROOF_OF_INSURANCE = "noProofOfInsurance";
    public final static String INSURANCE_AGENCY = "insuranceAgency";
    public final static String OTHER_INSURANCE_AGENCY = "otherInsuranceAgency";

    public final static String HEIGHT = "height";
    public final static String HEIGHT_FEET = "heightFeet";
    public final static String HEIGHT_INCHES = "heightInches";
    public final static String WEIGHT = "weight";
    public final static String HAIR = "hair";
    public final static String EYES = "eyes";
    /**
     * Holds an array; FormData gives each new passenger an id one above the array size at the time
     * it is added.
     */
    public final static String PASSENGERS = "passengers";

    /**
     * Used for both party and passenger ids, which FormData numbers from 1 while its index
     * arguments count from 0.
     */
    public final static String ID = "id";
    public final static String DATE_OF_EXPIRATION = "dateOfExpiration";
    public final static String EMAIL = "email";

    private FormDataKeys(){
        // constants holder, not meant to be instantiated
    }

    /**
     * Apart from STATUS, LICENSE_PLATE_STATE, LICENSE_PLATE_EXPIRATION, ETHNICITY, NAIC_NO, STREET
     * and PHONE_NUMBER, every string here equals one in the outer class, so both sets address the
     * same members for those keys.
     */
    public static class LAFormDataKeys {

        public final static String OWNER = "owner";
        public final static String STATUS = "status";
        public final static String VEHICLE_DETAILS = "vehicleDetails";
        public final static String POLICY_NUMBER = "policyNumber";
        public final static String INSURANCE_AGENCY = "insuranceAgency";
        public final static String OTHER_INSURANCE_AGENCY = "otherInsuranceAgency";
        /**
         * Spelled license with an s, unlike LICENCE_PLATENO in this same class.
         */
        public final static String LICENSE_PLATE_STATE = "licensePlateState";
        public final static String LICENSE_PLATE_EXPIRATION = "licensePlateExpiration";
        public final static String ETHNICITY = "ethnicity";
        public final static String CLASS = "class";
        public final static String RACE = "race";
        public final static String NAIC_NO = "naicNo";
        public final static String STATE = "state";
        public final static String state = "state";

        public final static String ZIP = "zip";
        public final static String MIDDLE_NAME = "middleName";
        public final static String LAST_NAME = "lastName";
        public final static String CITY = "city";
        public final static String DATE_OF_BIRTH = "dateOfBirth";
        public final static String FIRST_NAME = "firstName";
        /**
         * Its value is street, while the outer class uses streetAddress and streetName.
         */
        public final static String STREET = "street";
        public final static String GENDER = "gender";
        public final static String TYPE = "type";
        public final static String PHONE_NUMBER = "phoneNumber";
        public final static String PHONE = "phone";

        public final static String VIN = "vin";
        public final static String COLOR = "color";
        public final static String MAKE = "make";
        public final static String LICENCE_PLATENO = "licencePlateNo";

        public final static String MODEL = "model";
        public final static String VALUE = "value";
        public final static String EXPIRATION_DATE = "expirationDate";
        public final static String NUMBER = "number";
        public final static String YEAR = "year";

    }

}
