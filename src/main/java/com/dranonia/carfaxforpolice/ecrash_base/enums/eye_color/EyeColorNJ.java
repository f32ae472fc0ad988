/*
 * Holds New Jersey style eye colours as dropdown entries, each with a two-digit key, a label and
 * upper-case alternate codes. getStringValues feeds a picker, and getAsJsonObject writes an entry
 * for storage. getValueFromJsonObject reads the "eyes" field back: a stored object's "value" is
 * taken as is, and a bare string is resolved through findByValue to its formatted label.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.eye_color;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum EyeColorNJ implements ObjectDropdown {
    BLACK("01", "Black", List.of("BLK", "BLACK")),
    BROWN("02", "Brown", List.of("BRO", "BROWN")),
    GRAY("03", "Gray", List.of("GRY", "GRAY")),
    BLUE("04", "Blue", List.of("BLU", "BLUE")),
    HAZEL("05", "Hazel", List.of("HAZ", "HAZEL")),
    GREEN("06", "Green", List.of("GRN", "GREEN")),
    /**
     * Three entries share the label "Other" and differ only by key. findByValue walks values() in
     * this order and returns the first hit, so an input matched through the shared label resolves
     * to OTHER1.
     */
    OTHER1("07", "Other", Collections.emptyList()),
    OTHER2("08", "Other", Collections.emptyList()),
    OTHER3("09", "Other", Collections.emptyList());

    private final String key;
    private final String value;
    /**
     * Upper-case alternate spellings. findByValue upper-cases its input before checking them, so
     * "blk" reaches BLACK. The three Other entries have none and match only through
     * Utils.findByValue.
     */
    private final List<String> colorCodes;

    EyeColorNJ(String key, String value, List<String> colorCodes) {
        this.key = key;
        this.value = value;
        this.colorCodes = colorCodes;
    }

    @Override
    public JsonObject getAsJsonObject() {
        return Utils.getFormattedJsonObject(key, getValue(), value);
    }

    @Override
    public String getValue() {
        return Utils.getFormattedValue(key, value);
    }

    public static CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        if (jsonObject.get("eyes") == null) return "";

        if (jsonObject.get("eyes").isJsonObject() && jsonObject.get("eyes").getAsJsonObject().get("value") != null) {
            return jsonObject.get("eyes").getAsJsonObject().get("value").getAsString();
        } else if (jsonObject.get("eyes").getAsString().isEmpty()) {
            return "";
        } else {
            EyeColorNJ eyeColor = findByValue(jsonObject.get("eyes").getAsString());
            return eyeColor != null ? eyeColor.getValue() : "";
        }
    }

    public static EyeColorNJ findByValue(String value) {
        for (EyeColorNJ color : values()) {
            if (Utils.findByValue(value, Arrays.asList(color.getValue(), color.key, color.value)) || color.colorCodes.contains(value.toUpperCase())) {
                return color;
            }
        }
        return null;
    }

    public static String[] getStringValues() {
        List<String> stringValues = new ArrayList<>();
        // The none option takes index 0, so each colour sits at its ordinal plus one, ten entries
        // in all.
        stringValues.add(AppConstants.NONE_OPTION);
        for (EyeColorNJ color : values()) {
            stringValues.add(color.getValue());
        }
        return stringValues.toArray(new String[0]);
    }
}
