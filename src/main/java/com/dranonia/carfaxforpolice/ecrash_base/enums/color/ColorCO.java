/*
 * Fixed list of vehicle colors, each pairing a three-letter code with a display label, exposed as
 * an ObjectDropdown. Utils builds the display string and JSON form from each pair. The static
 * helpers turn a stored "color" field or free text back into an entry. They also build the option
 * list, which starts with a none choice.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.color;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ColorCO implements ObjectDropdown{
    AMETHYST("AME", "Amethyst"),
    BEIGE("BGE", "Beige"),
    BLACK("BLK", "Black"),
    BLUE("BLU", "Blue"),
    BROWN("BRO", "Brown"),
    BRONZE("BRZ", "Bronze"),
    CAMOUFLAGE("CAM", "Camouflage"),
    CHROME("COM", "Chrome"),
    COPPER("CPR", "Copper"),
    DARK_BLUE("DBL", "Dark Blue"),
    DARK_GREEN("DGR", "Dark Green"),
    GOLD("GLD", "Gold"),
    GRAY("GRY", "Gray"),
    GREEN("GRN", "Green"),
    LAVENDER("LAV", "Lavender"),
    LIGHT_BLUE("LBL", "Light Blue"),
    LIGHT_GREEN("LGR", "Light Green"),
    MULTI("MUL", "Multi-colored"),
    MAROON("MAR", "Burgundy/Maroon"),
    MAUVE("MVE", "Mauve"),
    ORANGE("ORG", "Orange"),
    PINK("PNK", "Pink"),
    PURPLE("PLE", "Purple"),
    RED("RED", "Red"),
    SILVER("SIL", "Silver"),
    TAN("TAN", "Tan"),
    TEAL("TEA", "Teal"),
    TAUPE("TPE", "Taupe"),
    TURQUOISE("TRQ", "Turquoise"),
    WHITE("WHI", "White"),
    YELLOW("YEL", "Yellow"),
    ;

    private String key;
    private String value;

    ColorCO(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The shown text is built by Utils from both the code and the label, not the label alone.
     */
    @Override
    public String getValue() {
        return Utils.getFormattedValue(key, value);
    }

    @Override
    public JsonObject getAsJsonObject() {
        // The JSON object is given the code, the formatted display string and the bare label.
        return Utils.getFormattedJsonObject(key, getValue(), value);
    }

    /**
     * Checked in order: a missing "color" gives an empty string. An object with a "value" member
     * returns that member as stored. An empty string gives an empty string. Any other string is
     * matched through findByValue and returned formatted, or empty if nothing matches.
     */
    public static CharSequence getValueFromJsonObject(JsonObject jsonObject){
        if (jsonObject.get("color") == null) {
            return "";
        } else if(jsonObject.get("color").isJsonObject() && jsonObject.get("color").getAsJsonObject().get("value") != null){
            return jsonObject.get("color").getAsJsonObject().get("value").getAsString();
        } else if (jsonObject.get("color").getAsString().isEmpty()) {
            return "";
        } else {
            ColorCO color = findByValue(jsonObject.get("color").getAsString());
            return color != null ? color.getValue() : "";
        }

    }

    /**
     * Walks the entries in declaration order and returns the first whose formatted value, code or
     * label matches through Utils.findByValue. It returns null when none does, so callers must
     * check.
     */
    public static ColorCO findByValue(String value) {
        for (ColorCO base : values()) {
            if (Utils.findByValue(value, Arrays.asList(base.getValue(), base.key, base.value))){
                return base;
            }
        }

        return null;
    }

    /**
     * The none option comes first, then one formatted value per entry in declaration order. That
     * makes 32 strings for the 31 colors.
     */
    public static String[] getStringValues() {
        List<String> result = new ArrayList<>();
        result.add(AppConstants.NONE_OPTION);
        for (ColorCO base : values()) {
            result.add(base.getValue());
        }
        return result.toArray(new String[0]);
    }
}
