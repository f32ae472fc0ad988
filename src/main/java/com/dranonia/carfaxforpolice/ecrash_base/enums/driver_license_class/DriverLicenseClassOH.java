/*
 * Ohio-style driver license classes, each with a numeric code, a label and an optional
 * single-letter class. They are exposed as an ObjectDropdown formatted through Utils. Stored JSON
 * may hold the class as an object with a display value or as the bare letter.
 * getValueFromJsonObject resolves both forms, using the letter-only lookup for the plain string.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.driver_license_class;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum  DriverLicenseClassOH implements ObjectDropdown{
    CLASS_A("1", "Class A", "A"),
    CLASS_B("2", "Class B", "B"),
    CLASS_C("3", "Class C", "C"),
    REGULAR_CLASS_D("4", "Regular Class D", "D"),
    /**
     * The moped class has no letter, so findByClassValue can never return it.
     */
    MC_MOPED_ONLY("5", "M/C Moped Only", null)
    ;

    private String key;
    private String value;
    private String classValue;

    DriverLicenseClassOH(String key, String value, String classValue) {
        this.key = key;
        this.value = value;
        this.classValue = classValue;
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
     * A missing "class" gives "". An object returns its "value" member as stored. A plain string
     * is treated as the class letter: {"class":"B"} finds CLASS_B, whose formatted value from "2"
     * and "Class B" is returned. An unknown letter gives "".
     */
    public static CharSequence getValueFromJsonObject(JsonObject jsonObject){
        if (jsonObject.get("class") == null) {
            return "";
        } else if(jsonObject.get("class").isJsonObject()){
            return jsonObject.get("class").getAsJsonObject().get("value").getAsString();
        } else {
            DriverLicenseClassOH driverLicenseClass = findByClassValue(jsonObject.get("class").getAsString());
            return driverLicenseClass != null ? driverLicenseClass.getValue() : "";
        }

    }

    /**
     * Compares by calling equals on the argument, so it must be non-null. Null letters on entries
     * simply never match.
     */
    private static DriverLicenseClassOH findByClassValue(String value) {
        for (DriverLicenseClassOH base : values()) {
            if (value.equals(base.getClassValue())) {
                return base;
            }
        }
        return null;
    }

    /**
     * Unlike findByClassValue, this matches the formatted value, class letter, code or label
     * through Utils, so a code such as "3" can also find an entry.
     */
    public static DriverLicenseClassOH findByValue(String value) {
        for (DriverLicenseClassOH base : values()) {
            if (Utils.findByValue(value, Arrays.asList(base.getValue(), base.classValue, base.key, base.value))){
                return base;
            }
        }

        return null;
    }

    /**
     * No none option is prepended here, so the array holds exactly the five formatted classes in
     * declaration order.
     */
    public static String[] getStringValues() {
        List<String> result = new ArrayList<>();
        for (DriverLicenseClassOH base : values()) {
            result.add(base.getValue());
        }
        return result.toArray(new String[0]);
    }

    public String getClassValue() {
        return classValue;
    }
}
