/*
 * Provides driver license class dropdown data for OH only, where every method delegates to the OH
 * license class enum. For any other state the list is empty, the type is null and isStateSpecific
 * is false. Both lookups throw UnsupportedOperationException for those states, so callers need the
 * flag or type check before looking values up.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.driver_license_class.DriverLicenseClassOH;
import com.google.gson.JsonObject;

public class DriverLicenseClassFactory implements DropdownFactory {
    /**
     * Set once at construction and read by every switch; a null state makes each method throw
     * NullPointerException when it is switched on.
     */
    private State state;

    public DriverLicenseClassFactory(State state) {
        this.state = state;
    }

    @Override
    public String[] getStringValues() {
        switch (state) {
            case OH:
                return DriverLicenseClassOH.getStringValues();
            default:
                return EMPTY_ARRAY;
        }
    }

    @Override
    public ObjectDropdown findByValue(String value) {
        switch (state) {
            case OH:
                return DriverLicenseClassOH.findByValue(value);
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public DropdownType getDropdownType() {
        switch (state) {
            case OH:
                return DropdownType.OBJECT_DROPDOWN;
            default:
                return null;
        }
    }

    @Override
    public boolean isStateSpecific() {
        switch (state) {
            case OH:
                return true;
            default:
                return false;
        }
    }

    @Override
    public CharSequence getValueFromJsonObject(JsonObject object) {
        switch (state) {
            case OH:
                return DriverLicenseClassOH.getValueFromJsonObject(object);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
