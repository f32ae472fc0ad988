/*
 * Supplies state dropdown data for the jurisdiction given at construction: OH, LA and NY share one
 * enum, and PA and CO each have their own. Unlike the other factories, unsupported states still
 * get choices, a plain list from Utils, yet getDropdownType returns null for them and lookups
 * throw. getDropdownValues mirrors getStringValues but returns CO's enum constants instead of
 * their strings.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.state.StateDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.enums.state.StateDropdownCO;
import com.dranonia.carfaxforpolice.ecrash_base.enums.state.StateDropdownPA;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

public class StateDropdownFactory implements DropdownFactory {
    private State state;

    public StateDropdownFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case OH:
            case LA:
            case NY:
                return StateDropdown.getStringValues();
            case PA:
                return StateDropdownPA.getStringValues();
            case CO:
                return StateDropdownCO.getStringValues();
            default:
                // Other states still show a list rather than EMPTY_ARRAY, even though
                // getDropdownType reports null and findByValue throws for them.
                return Utils.STATES;
        }
    }

    /**
     * Like getStringValues, but for CO returns the enum constants themselves.
     */
    public Object[] getDropdownValues() {
        switch (state) {
            case OH:
            case LA:
            case NY:
                return StateDropdown.getStringValues();
            case PA:
                return StateDropdownPA.getStringValues();
            case CO:
                // For CO, values() returns the enum constants, so this result cannot be cast to
                // String[]; the other branches return string arrays typed as Object[].
                return StateDropdownCO.values();
            default:
                return Utils.STATES;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case OH:
            case LA:
            case NY:
                return StateDropdown.findByValue(value);
            case PA:
                return StateDropdownPA.findByValue(value);
            case CO:
                return StateDropdownCO.findByValue(value);
            default:
                // Only the five listed states have a lookup; the plain Utils list has no
                // ObjectDropdown form.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case OH:
            case PA:
            case LA:
            case NY:
            case CO:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        switch (state) {
            case OH:
            case PA:
            case LA:
            case NY:
            case CO:
                return true;
            default:
                // The five states here are the same ones listed in getDropdownType and
                // findByValue.
                return false;
        }
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject object) {
        switch (state) {
            case OH:
            case NY:
            case LA:
                return StateDropdown.getValueFromJsonObject(object);
            case PA:
                return StateDropdownPA.getValueFromJsonObject(object);
            case CO:
                return StateDropdownCO.getValueFromJsonObject(object);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
