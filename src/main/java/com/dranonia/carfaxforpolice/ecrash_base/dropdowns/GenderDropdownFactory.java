/*
 * Supplies gender dropdown data in two shapes, depending on the state. OH uses a plain string
 * array from Utils and is marked STRING_DROPDOWN, while PA and CO delegate to their gender enums
 * and are marked OBJECT_DROPDOWN. Other states get an empty list, a null type and a false flag. OH
 * is state-specific but has no object lookup, so callers must branch on getDropdownType, not
 * isStateSpecific, before calling findByValue or getValueFromJsonObject.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.gender.GenderCO;
import com.dranonia.carfaxforpolice.ecrash_base.enums.gender.GenderPA;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonObject;

public class GenderDropdownFactory implements DropdownFactory {
    private State state;

    public GenderDropdownFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case OH:
                // OH choices are the plain strings themselves, so no enum backs them.
                return Utils.GENDERS;
            case PA:
                return GenderPA.getStringValues();
            case CO:
                return GenderCO.getStringValues();
            default:
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case PA:
                return GenderPA.findByValue(value);
            case CO:
                return GenderCO.findByValue(value);
            default:
                // OH also lands here and throws, because its string choices have no ObjectDropdown
                // form.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case OH:
                return DropdownType.STRING_DROPDOWN;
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
            case OH:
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
                return GenderPA.getValueFromJsonObject(object);
            case CO:
                return GenderCO.getValueFromJsonObject(object);
            default:
                // Same split as findByValue: OH throws along with the unlisted states.
                throw new UnsupportedOperationException();
        }
    }
}
