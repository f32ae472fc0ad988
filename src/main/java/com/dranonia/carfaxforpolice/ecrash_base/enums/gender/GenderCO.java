/*
 * Maps gender codes to dropdown labels and back. getStringValues lists a none option and then each
 * label, and getAsJsonObject builds the stored entry from key and label. getValueFromJsonObject
 * reads the "gender" field: a stored object's "value" is taken unchanged, and a bare string is
 * resolved through findByValue to that constant's label.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.gender;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum GenderCO implements ObjectDropdown {
    FEMALE("F", "Female"),
    MALE("M", "Male"),
    NON_BINARY("X", "Non-Binary");

    private String key;
    private String value;

    GenderCO(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        if (jsonObject.get("gender") == null) return "";

        if (jsonObject.get("gender").isJsonObject() && jsonObject.get("gender").getAsJsonObject().get("value") != null) {
            return jsonObject.get("gender").getAsJsonObject().get("value").getAsString();
        } else if (jsonObject.get("gender").getAsString().isEmpty()) {
            return "";
        } else {
            GenderCO value = findByValue(jsonObject.get("gender").getAsString());
            return value != null ? value.getValue() : "";
        }
    }

    /**
     * Returns the bare label with no formatting, so the picker shows "Non-Binary" and the string
     * path of getValueFromJsonObject yields that same text.
     */
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public JsonObject getAsJsonObject() {
        return Utils.getSimpleJsonObject(key, value);
    }

    public static GenderCO findByValue(String value) {
        for (GenderCO gender : values()) {
            // getValue() and value are the same string here, so the input is in effect compared
            // with the key and the label. The first constant in declaration order that matches
            // wins, and null comes back when none does.
            if (Utils.findByValue(value, Arrays.asList(gender.getValue(), gender.key, gender.value))) {
                return gender;
            }
        }
        return null;
    }

    public static String[] getStringValues() {
        List<String> stringValues = new ArrayList<>();
        // The none option sits at index 0, so each label is at its ordinal plus one, four entries
        // in all.
        stringValues.add(AppConstants.NONE_OPTION);
        for (GenderCO gender : values()) {
            stringValues.add(gender.getValue());
        }
        return stringValues.toArray(new String[0]);
    }
}
