/*
 * Contract for state-dependent dropdown sources: listing choices, looking one up by value, and
 * reading one from JSON.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.google.gson.JsonObject;

public interface DropdownFactory {
    String[] EMPTY_ARRAY = new String[0];

    String[] getStringValues();

    ObjectDropdown findByValue(String value);

    DropdownType getDropdownType();

    boolean isStateSpecific();

    CharSequence getValueFromJsonObject(JsonObject object);
}
