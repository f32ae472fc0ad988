/*
 * Fixed list of vehicle colors keyed by two-digit codes, from "01" to "12" plus "99", exposed as
 * an ObjectDropdown. Utils formats each code and label pair for display and JSON. The static
 * helpers parse the "color" field of stored JSON back into a display string and build the option
 * list, headed by a none choice.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.color;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ColorPA implements ObjectDropdown{
    BLUE("01", "Blue"),
    RED("02", "Red"),
    WHITE("03", "White"),
    GREEN("04", "Green"),
    BLACK("05", "Black"),
    YELLOW("06", "Yellow"),
    SILVER("07", "Silver"),
    GOLD("08", "Gold"),
    BROWN("09", "Brown"),
    ORANGE("10", "Orange"),
    PURPLE("11", "Purple"),
    OTHER("12", "Other"),
    UNKNOWN("99", "Unknown"),
    ;

    private String key;
    private String value;

    ColorPA(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getValue() {
        return Utils.getFormattedValue(key, value);
    }

    @Override
    public JsonObject getAsJsonObject() {
        return Utils.getFormattedJsonObject(key, getValue(), value);
    }

    /**
     * A missing "color" or an empty string gives "". An object carrying "value" returns it
     * unchanged. Other strings go through findByValue and come back in formatted form, or as "" if
     * unmatched.
     */
    public static CharSequence getValueFromJsonObject(JsonObject jsonObject){
        if (jsonObject.get("color") == null) {
            return "";
        } else if(jsonObject.get("color").isJsonObject() && jsonObject.get("color").getAsJsonObject().get("value") != null){
            return jsonObject.get("color").getAsJsonObject().get("value").getAsString();
        } else if (jsonObject.get("color").getAsString().isEmpty()) {
            return "";
        } else {
            ColorPA color = findByValue(jsonObject.get("color").getAsString());
            return color != null ? color.getValue() : "";
        }

    }

    /**
     * The first entry in declaration order whose formatted value, code or label matches wins, so
     * earlier entries take precedence. It returns null when none matches.
     */
    public static ColorPA findByValue(String value) {
        for (ColorPA base : values()) {
            if (Utils.findByValue(value, Arrays.asList(base.getValue(), base.key, base.value))){
                return base;
            }
        }

        return null;
    }

    /**
     * The output holds 14 strings: the none option, then the 13 colors in declaration order.
     */
    public static String[] getStringValues() {
        List<String> result = new ArrayList<>();
        result.add(AppConstants.NONE_OPTION);
        for (ColorPA base : values()) {
            result.add(base.getValue());
        }
        return result.toArray(new String[0]);
    }
}
