/*
 * Lists 112 jurisdictions for a categorised dropdown, each with a code key, a full name and a
 * group: 51 "United States", 11 "Canada", 32 "Mexico", 17 "US Territories" and one "Other". The
 * shown label comes from Utils.getFormattedValue over key and name, and getStringValues,
 * getAsJsonObject and the string path of getValueFromJsonObject all use it. getKey and
 * getGroupName expose the parts declared by ObjectDropdownWithCategories. Reading the "state"
 * field takes a stored object's "value" unchanged or resolves a bare string through findByValue.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.state;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdownWithCategories;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum StateDropdownCO implements ObjectDropdownWithCategories {
    /**
     * Declaration order is both the dropdown order from getStringValues and the search order of
     * findByValue. It is not strictly alphabetical (NE, NV, NJ, NH; OR before OK; UT before SD),
     * and moving a constant changes both orders.
     */
    AK("AK", "Alaska", StateGroupName.US),
    AL("AL", "Alabama", StateGroupName.US),
    AR("AR", "Arkansas", StateGroupName.US),
    AZ("AZ", "Arizona", StateGroupName.US),
    CA("CA", "California", StateGroupName.US),
    CO("CO", "Colorado", StateGroupName.US),
    CT("CT", "Connecticut", StateGroupName.US),
    DC("DC", "District of Columbia", StateGroupName.US),
    DE("DE", "Delaware", StateGroupName.US),
    FL("FL", "Florida", StateGroupName.US),
    GA("GA", "Georgia", StateGroupName.US),
    HI("HI", "Hawaii", StateGroupName.US),
    IA("IA", "Iowa", StateGroupName.US),
    ID("ID", "Idaho", StateGroupName.US),
    IL("IL", "Illinois", StateGroupName.US),
    IN("IN", "Indiana", StateGroupName.US),
    KS("KS", "Kansas", StateGroupName.US),
    KY("KY", "Kentucky", StateGroupName.US),
    LA("LA", "Louisiana", StateGroupName.US),
    MA("MA", "Massachusetts", StateGroupName.US),
    MD("MD", "Maryland", StateGroupName.US),
    ME("ME", "Maine", StateGroupName.US),
    MI("MI", "Michigan", StateGroupName.US),
    MN("MN", "Minnesota", StateGroupName.US),
    MO("MO", "Missouri", StateGroupName.US),
    MS("MS", "Mississippi", StateGroupName.US),
    MT("MT", "Montana", StateGroupName.US),
    NE("NE", "Nebraska", StateGroupName.US),
    NV("NV", "Nevada", StateGroupName.US),
    NJ("NJ", "New Jersey", StateGroupName.US),
    NH("NH", "New Hampshire", StateGroupName.US),
    NM("NM", "New Mexico", StateGroupName.US),
    NY("NY", "New York", StateGroupName.US),
    NC("NC", "North Carolina", StateGroupName.US),
    ND("ND", "North Dakota", StateGroupName.US),
    OH("OH", "Ohio", StateGroupName.US),
    OR("OR", "Oregon", StateGroupName.US),
    OK("OK", "Oklahoma", StateGroupName.US),
    PA("PA", "Pennsylvania", StateGroupName.US),
    RI("RI", "Rhode Island", StateGroupName.US),
    SC("SC", "South Carolina", StateGroupName.US),
    UT("UT", "Utah", StateGroupName.US),
    SD("SD", "South Dakota", StateGroupName.US),
    TN("TN", "Tennessee", StateGroupName.US),
    TX("TX", "Texas", StateGroupName.US),
    VT("VT", "Vermont", StateGroupName.US),
    VA("VA", "Virginia", StateGroupName.US),
    WA("WA", "Washington", StateGroupName.US),
    WV("WV", "West Virginia", StateGroupName.US),
    WI("WI", "Wisconsin", StateGroupName.US),
    WY("WY", "Wyoming", StateGroupName.US),
    AB("AB", "Alberta", StateGroupName.CANADA),
    BC("BC", "British Colombia", StateGroupName.CANADA),
    MB("MB", "Manitoba", StateGroupName.CANADA),
    NB("NB", "New Brunswick", StateGroupName.CANADA),
    NF("NF", "Newfoundland (includes Labrador)", StateGroupName.CANADA),
    NT("NT", "Northwest Territories", StateGroupName.CANADA),
    NS("NS", "Nova Scotia", StateGroupName.CANADA),
    ON("ON", "Ontario", StateGroupName.CANADA),
    PE("PE", "Prince Edward Island", StateGroupName.CANADA),
    /**
     * Quebec is keyed QC here, whereas StateDropdown uses PQ.
     */
    QC("QC", "Quebec", StateGroupName.CANADA),
    YT("YT", "Yukon (Territory)", StateGroupName.CANADA),
    AG("AG", "Aguascalientes", StateGroupName.MEXICO),
    BN("BN", "Baja California (Northern Section)", StateGroupName.MEXICO),
    BS("BS", "Baja California Sur (Southern Section)", StateGroupName.MEXICO),
    CE("CE", "Campeche", StateGroupName.MEXICO),
    CH("CH", "Chihuahua", StateGroupName.MEXICO),
    CI("CI", "Chiapas", StateGroupName.MEXICO),
    CL("CL", "Colima", StateGroupName.MEXICO),
    CU("CU", "Coahuila", StateGroupName.MEXICO),
    DF("DF", "Federal District (Mexico, D. F.)", StateGroupName.MEXICO),
    DO("DO", "Durango", StateGroupName.MEXICO),
    GR("GR", "Guerrero", StateGroupName.MEXICO),
    /**
     * GU is Guanajuato under Mexico here, while StateDropdown files GU under "United States".
     */
    GU("GU", "Guanajuato", StateGroupName.MEXICO),
    HL("HL", "Hidago", StateGroupName.MEXICO),
    JL("JL", "Jalisco", StateGroupName.MEXICO),
    MC("MC", "Michoacan", StateGroupName.MEXICO),
    MR("MR", "Morelos", StateGroupName.MEXICO),
    /**
     * MX is one Mexican entry among 32 here, while in StateDropdown it is the only Mexico entry.
     */
    MX("MX", "Mexico (State)", StateGroupName.MEXICO),
    NA("NA", "Nayarit", StateGroupName.MEXICO),
    NL("NL", "Nuevo Leon", StateGroupName.MEXICO),
    OA("OA", "Oazaca", StateGroupName.MEXICO),
    PB("PB", "Puebla", StateGroupName.MEXICO),
    QR("QR", "Quintana Roo", StateGroupName.MEXICO),
    QU("QU", "Queretaro", StateGroupName.MEXICO),
    SI("SI", "Sinaloa", StateGroupName.MEXICO),
    SL("SL", "San Luis Potosi", StateGroupName.MEXICO),
    SO("SO", "Sonora", StateGroupName.MEXICO),
    TA("TA", "Tamaulipas", StateGroupName.MEXICO),
    TB("TB", "Tabasco", StateGroupName.MEXICO),
    TL("TL", "Tlaxcala", StateGroupName.MEXICO),
    VC("VC", "Vera Cruz", StateGroupName.MEXICO),
    YU("YU", "Yucatan", StateGroupName.MEXICO),
    ZA("ZA", "Zacateca", StateGroupName.MEXICO),
    /**
     * American Samoa is keyed AM here, not AS as in StateDropdown.
     */
    AM("AM", "American Samoa", StateGroupName.US_TERRITORIES),
    BK("BK", "Baker Island", StateGroupName.US_TERRITORIES),
    CZ("CZ", "Canal Zone", StateGroupName.US_TERRITORIES),
    CG("CG", "Caroline Islands", StateGroupName.US_TERRITORIES),
    GM("GM", "Guam", StateGroupName.US_TERRITORIES),
    HO("HO", "Howland Island", StateGroupName.US_TERRITORIES),
    JR("JR", "Jarvis Island", StateGroupName.US_TERRITORIES),
    JI("JI", "Johnston Atoll", StateGroupName.US_TERRITORIES),
    KI("KI", "Kingman Reef", StateGroupName.US_TERRITORIES),
    MK("MK", "Mariana Islands", StateGroupName.US_TERRITORIES),
    MH("MH", "Marshall Islands", StateGroupName.US_TERRITORIES),
    MW("MW", "Midway Islands", StateGroupName.US_TERRITORIES),
    VL("VL", "Navassa Island", StateGroupName.US_TERRITORIES),
    PL("PL", "Palmyra Atoll", StateGroupName.US_TERRITORIES),
    PR("PR", "Puerto Rico", StateGroupName.US_TERRITORIES),
    VI("VI", "Virgin Islands", StateGroupName.US_TERRITORIES),
    WK("WK", "Wake Island", StateGroupName.US_TERRITORIES),
    /**
     * This is the only entry whose key is a word rather than a two-letter code, and it is the only
     * one in its group.
     */
    OTHER("Other", "Non US, CA, MX", StateGroupName.OTHER);

    private String key;
    private String value;
    /**
     * One of the StateGroupName labels, returned by getGroupName and written as "groupName".
     */
    private String groupName;

    StateDropdownCO(String key, String value, String groupName) {
        this.key = key;
        this.value = value;
        this.groupName = groupName;
    }

    @Override
    public JsonObject getAsJsonObject() {
        // "value" holds the formatted label and "originalValue" the bare name. QC writes key "QC",
        // originalValue "Quebec", groupName "Canada" and value as getFormattedValue builds it.
        // Reading this object back through getValueFromJsonObject returns that formatted value
        // without a lookup.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("key", key);
        jsonObject.addProperty("value", getValue());
        jsonObject.addProperty("originalValue", value);
        jsonObject.addProperty("groupName", groupName);

        return jsonObject;
    }

    @Override
    public String getValue() {
        // Formatting is redone on every call and nothing is cached, so it follows whatever
        // Utils.getFormattedValue currently produces.
        return Utils.getFormattedValue(key, value);
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * A missing field, JSON null or an object without "value" gives "". An object with "value" is
     * returned as stored. A non-empty string is looked up, and an unmatched one gives "".
     */
    public static CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        if (jsonObject.get("state") == null) return "";

        if (jsonObject.get("state").isJsonObject() && jsonObject.get("state").getAsJsonObject().get("value") != null) {
            return jsonObject.get("state").getAsJsonObject().get("value").getAsString();
        } else if (!jsonObject.get("state").isJsonPrimitive() || jsonObject.get("state").getAsString().isEmpty()) {
            return "";
        } else {
            // A bare string is normalised: when findByValue matches, the constant's formatted
            // getValue is returned, not the input as given.
            StateDropdownCO stateDropdown = findByValue(jsonObject.get("state").getAsString());
            return stateDropdown != null ? stateDropdown.getValue() : "";
        }
    }

    public static StateDropdownCO findByValue(String value) {
        for (StateDropdownCO state : values()) {
            // The formatted label, the key and the bare name are handed to Utils.findByValue. The
            // first constant in declaration order that matches is returned, and null when none
            // does.
            if (Utils.findByValue(value, Arrays.asList(state.getValue(), state.key, state.value))) {
                return state;
            }
        }
        return null;
    }

    public static String[] getStringValues() {
        List<String> stringValues = new ArrayList<>();
        for (StateDropdownCO state : values()) {
            // No none option is added here, unlike the gender and eye colour lists, so array index
            // equals ordinal, 112 entries in all.
            stringValues.add(state.getValue());
        }
        return stringValues.toArray(new String[0]);
    }

    /**
     * These labels differ from StateDropdown's own StateGroupName: Canada is "Canada" rather than
     * "Canadian Territories", and there are two more groups, US Territories and Other.
     */
    static class StateGroupName {
        static final String US = "United States";
        static final String US_TERRITORIES = "US Territories";
        static final String CANADA = "Canada";
        static final String MEXICO = "Mexico";
        static final String OTHER = "Other";
    }
}
