/*
 * Lists the state, province and region codes offered in a dropdown, each tied to a group label
 * (United States, Canada, Mexico, Other), and converts between these entries and JSON. An entry
 * becomes a JSON object holding its key, formatted value, raw name and group. Going the other way,
 * findByValue matches a string against each entry's formatted value, code or name, and
 * getValueFromJsonObject uses it to turn a report's "state" member into a formatted value.
 * getStringValues gives the formatted values of every entry for display. No state is shared beyond
 * the fixed entries.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.state;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum StateDropdownPA implements ObjectDropdown {
    /**
     * Each entry passes its code, display name and group label. The order of declaration is the
     * order findByValue searches and getStringValues lists: US, then Canada, then Mexico, then
     * Other.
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
    NC("NC", "North Carolina", StateGroupName.US),
    ND("ND", "North Dakota", StateGroupName.US),
    NE("NE", "Nebraska", StateGroupName.US),
    NH("NH", "New Hampshire", StateGroupName.US),
    NJ("NJ", "New Jersey", StateGroupName.US),
    NM("NM", "New Mexico", StateGroupName.US),
    NV("NV", "Nevada", StateGroupName.US),
    NY("NY", "New York", StateGroupName.US),
    OH("OH", "Ohio", StateGroupName.US),
    OK("OK", "Oklahoma", StateGroupName.US),
    OR("OR", "Oregon", StateGroupName.US),
    PA("PA", "Pennsylvania", StateGroupName.US),
    PR("PR", "Puerto Rico", StateGroupName.US),
    RI("RI", "Rhode Island", StateGroupName.US),
    SC("SC", "South Carolina", StateGroupName.US),
    SD("SD", "South Dakota", StateGroupName.US),
    TN("TN", "Tennessee", StateGroupName.US),
    TX("TX", "Texas", StateGroupName.US),
    UT("UT", "Utah", StateGroupName.US),
    VA("VA", "Virginia", StateGroupName.US),
    VT("VT", "Vermont", StateGroupName.US),
    WA("WA", "Washington", StateGroupName.US),
    WI("WI", "Wisconsin", StateGroupName.US),
    WV("WV", "West Virginia", StateGroupName.US),
    WY("WY", "Wyoming", StateGroupName.US),
    
    AB("AB", "Alberta", StateGroupName.CANADA),
    BC("BC", "British Colombia", StateGroupName.CANADA),
    MB("MB", "Manitoba", StateGroupName.CANADA),
    NB("NB", "New Brunswick", StateGroupName.CANADA),
    NF("NF", "New Foundland", StateGroupName.CANADA),
    NS("NS", "Nova Scotia", StateGroupName.CANADA),
    NT("NT", "Northwest Territories", StateGroupName.CANADA),
    NU("NU", "Nunavut", StateGroupName.CANADA),
    ON("ON", "Ontario", StateGroupName.CANADA),
    PE("PE", "Prince Edward Island", StateGroupName.CANADA),
    QC("QC", "Quebec", StateGroupName.CANADA),
    SK("SK", "Saskatchewan", StateGroupName.CANADA),
    YT("YT", "Yukon Territory", StateGroupName.CANADA),
    
    AG("AG", "Aguascalientes", StateGroupName.MEXICO),
    BN("BN", "Baja California North", StateGroupName.MEXICO),
    BS("BS", "Baja California South", StateGroupName.MEXICO),
    CH("CH", "Chihuahua", StateGroupName.MEXICO),
    CI("CI", "Coahuila", StateGroupName.MEXICO),
    CL("CL", "Colima", StateGroupName.MEXICO),
    CM("CM", "Campeche", StateGroupName.MEXICO),
    CS("CS", "Chiapas", StateGroupName.MEXICO),
    DF("DF", "Federal District (Mexico)", StateGroupName.MEXICO),
    DU("DU", "Durango", StateGroupName.MEXICO),
    GR("GR", "Guerrero", StateGroupName.MEXICO),
    GT("GT", "Guanajuato", StateGroupName.MEXICO),
    HG("HG", "Hidalgo", StateGroupName.MEXICO),
    JA("JA", "Jalisco", StateGroupName.MEXICO),
    MC("MC", "Michoacan", StateGroupName.MEXICO),
    ML("ML", "Morelos", StateGroupName.MEXICO),
    MX("MX", "Mexico", StateGroupName.MEXICO),
    NA("NA", "Nayarit", StateGroupName.MEXICO),
    NL("NL", "Nuevo Leon", StateGroupName.MEXICO),
    OA("OA", "Oazaca", StateGroupName.MEXICO),
    PU("PU", "Puebla", StateGroupName.MEXICO),
    QE("QE", "Queretaro", StateGroupName.MEXICO),
    QR("QR", "Quintana Roo", StateGroupName.MEXICO),
    SI("SI", "Sinaloa", StateGroupName.MEXICO),
    SL("SL", "San Luis Potosi", StateGroupName.MEXICO),
    SO("SO", "Sonora", StateGroupName.MEXICO),
    TA("TA", "Tamaulipas", StateGroupName.MEXICO),
    TB("TB", "Tabasco", StateGroupName.MEXICO),
    TL("TL", "Tlaxcala", StateGroupName.MEXICO),
    VC("VC", "Vera Cruz", StateGroupName.MEXICO),
    YC("YC", "Yucatan", StateGroupName.MEXICO),
    ZA("ZA", "Zacateca", StateGroupName.MEXICO),
    
    XN("XN", "Indian Nation", StateGroupName.OTHER),
    ZF("ZF", "Unknown Foreign State", StateGroupName.OTHER),
    ZG("ZG", "US Government / Military", StateGroupName.OTHER),
    ZI("ZI", "International Foreign", StateGroupName.OTHER),
    ZO("ZO", "Other Foreign", StateGroupName.OTHER),
    ZZ("ZZ", "Unknown US State", StateGroupName.OTHER);
    
    /**
     * Code used as the entry's key; it is also passed with the name to Utils.getFormattedValue to
     * build the displayed value.
     */
    private String key;
    /**
     * Plain display name, sent as "originalValue" in JSON, while "value" holds the formatted form.
     */
    private String value;
    /**
     * One of the StateGroupName labels, sent as "groupName" so entries can be grouped in a
     * dropdown.
     */
    private String groupName;
    
    StateDropdownPA(String key, String value, String groupName) {
        this.key = key;
        this.value = value;
        this.groupName = groupName;
    }
    
    @Override
    public JsonObject getAsJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("key", key);
        object.addProperty("value", getValue());
        object.addProperty("originalValue", value);
        object.addProperty("groupName", groupName);
        return object;
    }
    
    @Override
    public String getValue() {
        // The display form is computed by Utils.getFormattedValue from the code and name on every
        // call rather than stored.
        return Utils.getFormattedValue(key, this.value);
    }
    
    /**
     * Reads the "state" member of a report object. It returns "" when the member is absent, empty
     * or not a text, or when it matches no entry.
     */
    public static CharSequence getValueFromJsonObject(JsonObject object) {
        // A missing "state" member yields "" without any lookup.
        if (null == object.get("state")) return "";
        // When "state" is an object that carries "value", that inner value is returned as it
        // stands, without being matched against any entry.
        if (object.get("state").isJsonObject() && null != object.get("state").getAsJsonObject()
                .get("value"))
            return object.get("state").getAsJsonObject().get("value").getAsString();
        // JSON null, an object without "value" or an empty string returns "" before the lookup, so
        // it never matches an entry.
        if (!object.get("state").isJsonPrimitive() || object.get("state").getAsString().isEmpty()) return "";
        // A non-empty string is passed to findByValue, which compares it with each entry's
        // formatted value, code and name through Utils.findByValue. A match is returned in
        // formatted form, whichever of the three it matched.
        StateDropdownPA stateDropdown = StateDropdownPA.findByValue(object.get("state").getAsString());
        if (null != stateDropdown) {
            return stateDropdown.getValue();
        }
        // No entry matched, so the string is dropped rather than echoed back.
        return "";
    }
    
    /**
     * Scans entries in declaration order and returns the first one for which Utils.findByValue
     * accepts the input against the entry's formatted value, code or name. It returns null when
     * none does, so callers must check for null, as getValueFromJsonObject does.
     */
    public static StateDropdownPA findByValue(String value) {
        for (StateDropdownPA d : StateDropdownPA.values()) {
            if (Utils.findByValue(value, Arrays.asList(d.getValue(), d.key, d.value))) {
                return d;
            }
        }
        return null;
    }
    
    /**
     * Group labels kept as compile-time constants in a nested class, which the entry declarations
     * above can reference while the enum itself is still being initialized.
     */
    static class StateGroupName {
        static final String CANADA = "Canada";
        static final String MEXICO = "Mexico";
        static final String OTHER = "Other";
        static final String US = "United States";
    }
    
    /**
     * Returns a new array of formatted values, one per entry in declaration order, usable as the
     * full option list for a picker.
     */
    public static String[] getStringValues() {
        List<String> arr = new ArrayList<>();
        for (StateDropdownPA item : StateDropdownPA.values()) {
            arr.add(item.getValue());
        }
        return arr.toArray(new String[0]);
    }
}
