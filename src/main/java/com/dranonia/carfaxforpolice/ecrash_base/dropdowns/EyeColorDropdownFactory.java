/*
 * Provides eye color dropdown data for NJ only, delegating each call to the NJ eye color enum.
 * Other states fall back to an empty list, a null dropdown type and a false isStateSpecific, while
 * findByValue and getValueFromJsonObject throw UnsupportedOperationException. The methods agree,
 * so a true isStateSpecific means lookups are supported.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.eye_color.EyeColorNJ;
import com.google.gson.JsonObject;

public class EyeColorDropdownFactory implements DropdownFactory {
    private State state;

    public EyeColorDropdownFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case NJ:
                return EyeColorNJ.getStringValues();
            default:
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case NJ:
                return EyeColorNJ.findByValue(value);
            default:
                // Unlike getStringValues, this method has no empty fallback, so unsupported states
                // throw.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case NJ:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                // Null, rather than a default type, marks a state that has no dropdown.
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        switch (state) {
            case NJ:
                return true;
            default:
                return false;
        }
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject object) {
        switch (state) {
            case NJ:
                return EyeColorNJ.getValueFromJsonObject(object);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
