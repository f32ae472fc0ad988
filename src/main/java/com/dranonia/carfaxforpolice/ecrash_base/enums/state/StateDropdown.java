/*
 * Lists state and province codes for a grouped dropdown: 55 under "United States", 13 under
 * "Canadian Territories" and one under "Mexico". Each entry carries only its code, which serves as
 * both shown value and key. getAsJsonObject writes the code with its group label.
 * getValueFromJsonObject reads the "state" field, taking a stored object's "value" unchanged or
 * matching a bare code case-insensitively through findByValue. getStringValues lists the codes in
 * declaration order with no none option.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.state;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public enum StateDropdown implements ObjectDropdown {
    AK("AK", StateGroupName.US),
    AL("AL", StateGroupName.US),
    AR("AR", StateGroupName.US),
    AS("AS", StateGroupName.US),
    AZ("AZ", StateGroupName.US),
    CA("CA", StateGroupName.US),
    CO("CO", StateGroupName.US),
    CT("CT", StateGroupName.US),
    DC("DC", StateGroupName.US),
    DE("DE", StateGroupName.US),
    FL("FL", StateGroupName.US),
    GA("GA", StateGroupName.US),
    GU("GU", StateGroupName.US),
    HI("HI", StateGroupName.US),
    IA("IA", StateGroupName.US),
    ID("ID", StateGroupName.US),
    IL("IL", StateGroupName.US),
    IN("IN", StateGroupName.US),
    KS("KS", StateGroupName.US),
    KY("KY", StateGroupName.US),
    LA("LA", StateGroupName.US),
    MA("MA", StateGroupName.US),
    MD("MD", StateGroupName.US),
    ME("ME", StateGroupName.US),
    MI("MI", StateGroupName.US),
    MN("MN", StateGroupName.US),
    MO("MO", StateGroupName.US),
    MS("MS", StateGroupName.US),
    MT("MT", StateGroupName.US),
    NC("NC", StateGroupName.US),
    ND("ND", StateGroupName.US),
    NE("NE", StateGroupName.US),
    NH("NH", StateGroupName.US),
    NJ("NJ", StateGroupName.US),
    NM("NM", StateGroupName.US),
    NV("NV", StateGroupName.US),
    NY("NY", StateGroupName.US),
    OH("OH", StateGroupName.US),
    OK("OK", StateGroupName.US),
    OR("OR", StateGroupName.US),
    PA("PA", StateGroupName.US),
    PR("PR", StateGroupName.US),
    RI("RI", StateGroupName.US),
    SC("SC", StateGroupName.US),
    SD("SD", StateGroupName.US),
    TN("TN", StateGroupName.US),
    TX("TX", StateGroupName.US),
    UT("UT", StateGroupName.US),
    VA("VA", StateGroupName.US),
    VI("VI", StateGroupName.US),
    VT("VT", StateGroupName.US),
    WA("WA", StateGroupName.US),
    WI("WI", StateGroupName.US),
    WV("WV", StateGroupName.US),
    WY("WY", StateGroupName.US),
    /**
     * Quebec is listed as PQ here, so a "QC" string is not found by findByValue, which matches on
     * the code alone.
     */
    AB("AB", StateGroupName.CANADA),
    BC("BC", StateGroupName.CANADA),
    MB("MB", StateGroupName.CANADA),
    NB("NB", StateGroupName.CANADA),
    NF("NF", StateGroupName.CANADA),
    NT("NT", StateGroupName.CANADA),
    NS("NS", StateGroupName.CANADA),
    NU("NU", StateGroupName.CANADA),
    ON("ON", StateGroupName.CANADA),
    PE("PE", StateGroupName.CANADA),
    PQ("PQ", StateGroupName.CANADA),
    SK("SK", StateGroupName.CANADA),
    YT("YT", StateGroupName.CANADA),
    MX("MX", StateGroupName.MEXICO);

    private String value;
    /**
     * Group label from StateGroupName, written only by getAsJsonObject as "groupName".
     */
    private String groupName;

    StateDropdown(String value, String groupName) {
        this.value = value;
        this.groupName = groupName;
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
            StateDropdown stateDropdown = findByValue(jsonObject.get("state").getAsString());
            return stateDropdown != null ? stateDropdown.getValue() : "";
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public JsonObject getAsJsonObject() {
        // Both "value" and "key" carry the code. For example, ON gives value "ON", key "ON" and
        // groupName "Canadian Territories".
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("value", value);
        jsonObject.addProperty("key", value);
        jsonObject.addProperty("groupName", groupName);

        return jsonObject;
    }

    public static StateDropdown findByValue(String value) {
        for (StateDropdown state : values()) {
            // Only the code is compared, ignoring case. "ny" finds NY, but a full name such as
            // "New York" finds nothing, and getValueFromJsonObject then returns "".
            if (state.getValue().toLowerCase().equals(value.toLowerCase())) {
                return state;
            }
        }
        return null;
    }

    public static String[] getStringValues() {
        List<String> stringValues = new ArrayList<>();
        for (StateDropdown state : values()) {
            // Array index equals ordinal, 69 entries in all.
            stringValues.add(state.getValue());
        }
        return stringValues.toArray(new String[0]);
    }

    static class StateGroupName {
        /**
         * Holding the group labels in a nested class lets the constant list above refer to them,
         * since static fields in the enum body itself would have to follow the constants.
         */
        static final String CANADA = "Canadian Territories";
        static final String MEXICO = "Mexico";
        static final String US = "United States";
    }
}
