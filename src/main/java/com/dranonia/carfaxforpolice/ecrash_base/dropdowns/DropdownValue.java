package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

/**
 * A server dictionary entry: the display text is "key - value", and the saved JSON keeps both.
 */
public class DropdownValue implements ObjectDropdown {
    private final String key;
    private final String value;

    public DropdownValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return Utils.getFormattedValue(key, value);
    }

    @Override
    public JsonObject getAsJsonObject() {
        return Utils.getFormattedJsonObject(key, getValue(), value);
    }
}
