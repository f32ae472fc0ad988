package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.google.gson.JsonObject;

/**
 * This is the entry that findByValue returns, and getAsJsonObject gives its JSON form.
 */
public interface ObjectDropdown {
    String getValue();
    JsonObject getAsJsonObject();
}
