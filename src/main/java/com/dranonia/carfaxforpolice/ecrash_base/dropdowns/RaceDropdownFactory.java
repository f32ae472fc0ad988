/*
 * Routes each race-dropdown query to the choice enum for the state chosen at construction. Only LA
 * has data. For any other state the list is empty, the type is null and isStateSpecific is false,
 * while lookups and JSON reads throw UnsupportedOperationException. Callers should check
 * getDropdownType or isStateSpecific before calling findByValue or getValueFromJsonObject.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.race.RaceLA;
import com.google.gson.JsonObject;

/**
 * A reusable way to save and get all possible values for race choices based on specific state.
 */
public class RaceDropdownFactory implements DropdownFactory {
    /**
     * Set once by the constructor and read by every method; a null state makes each switch throw
     * NullPointerException.
     */
    private State state;

    public RaceDropdownFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case LA:
                return RaceLA.getStringValues();
            default:
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case LA:
                return RaceLA.findByValue(value);
            default:
                // No state other than LA has race choices to search, so this fails instead of
                // returning null.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case LA:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                // A null result means there is no dropdown for this state, and callers must handle
                // it.
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        switch (state) {
            case LA:
                return true;
            default:
                return false;
        }
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        switch (state) {
            case LA:
                return RaceLA.getValueFromJsonObject(jsonObject);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
