/*
 * Defines the race choices for LA, each a one-letter code with a display label, and converts them
 * to and from display strings and Gson JSON. getValue combines code and label through Utils, and
 * both getStringValues and findByValue are built on that combined text. getValueFromJsonObject
 * reads a "race" member stored either as an object with a "value" field or as a plain string, and
 * resolves the string form through findByValue.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.race;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum RaceLA implements ObjectDropdown {
    BLACK("B", "Black (African/American)"),
    INDIAN("I", "Indian (Native American)"),
    OTHER("O", "Other"),
    CAUCASIAN("W", "Caucasian");

    /**
     * The short code, such as "W", which is passed to Utils with the label.
     */
    private String key;
    /**
     * The bare label; getValue returns the combined text instead.
     */
    private String value;

    RaceLA(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Provides value from json object
     */
    public static CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        // A missing "race" member gives an empty result rather than an error.
        if (jsonObject.get("race") == null) {
            return "";
        }

        if (jsonObject.get("race").isJsonObject()) {
            // The stored "value" is returned as it is, without checking it against these
            // constants.
            if (jsonObject.get("race").getAsJsonObject().get("value") != null) {
                return jsonObject.get("race").getAsJsonObject().get("value").getAsString();
            }
        }

        if (jsonObject.get("race").getAsString().isEmpty()) {
            return "";
        } else {
            // For example, "W" should resolve to CAUCASIAN and return its combined value; text
            // that matches no constant ends in an empty result.
            RaceLA raceLA = findByValue(jsonObject.get("race").getAsString());
            if (raceLA != null) {
                return raceLA.getValue();
            }
        }

        return "";
    }

    @Override
    public String getValue() {
        return Utils.getFormattedValue(key, value);
    }

    @Override
    public JsonObject getAsJsonObject() {
        // The JSON holds the code, the combined value and the bare label.
        return Utils.getFormattedJsonObject(key, getValue(), this.value);
    }

    public static RaceLA findByValue(String value) {
        for (RaceLA raceLA : RaceLA.values()) {
            // Each constant offers three candidates: combined value, code and label. The first
            // constant accepted in declaration order wins.
            if (Utils.findByValue(value, Arrays.asList(raceLA.getValue(), raceLA.key, raceLA.value))) {
                return raceLA;
            }
        }
        return null;
    }

    /**
     * Converts an array of a particular enum to an array of types String
     *
     * @return the array of string objects contained in the enum
     */
    public static String[] getStringValues() {
        List<String> values = new ArrayList<>();
        // The none placeholder sits at index 0, so four constants give a five-entry array and each
        // choice's index is shifted by one.
        values.add(AppConstants.NONE_OPTION);
        for (RaceLA race : RaceLA.values()) {
            values.add(race.getValue());
        }

        return values.toArray(new String[values.size()]);
    }

}
