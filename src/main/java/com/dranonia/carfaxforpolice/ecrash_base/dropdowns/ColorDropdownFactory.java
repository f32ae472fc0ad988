/*
 * Supplies color dropdown data for the state chosen at construction. PA and CO delegate to their
 * own color enums, while every other state gets an empty list, a null type and a false
 * isStateSpecific, and both lookups throw. Each method switches on the same stored state, so a
 * caller can check isStateSpecific or getDropdownType before calling findByValue or
 * getValueFromJsonObject.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.color.ColorCO;
import com.dranonia.carfaxforpolice.ecrash_base.enums.color.ColorPA;
import com.google.gson.JsonObject;

public class ColorDropdownFactory implements DropdownFactory {
    private State state;

    public ColorDropdownFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case PA:
                return ColorPA.getStringValues();
            case CO:
                return ColorCO.getStringValues();
            default:
                // The shared zero-length array lets unsupported states show no choices without
                // allocating a new array on each call.
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case PA:
                return ColorPA.findByValue(value);
            case CO:
                return ColorCO.findByValue(value);
            default:
                // A lookup is defined only where getDropdownType returns OBJECT_DROPDOWN; other
                // states throw rather than return null.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case PA:
            case CO:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        switch (state) {
            case PA:
            case CO:
                return true;
            default:
                return false;
        }
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject object) {
        switch (state) {
            case PA:
                return ColorPA.getValueFromJsonObject(object);
            case CO:
                return ColorCO.getValueFromJsonObject(object);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
