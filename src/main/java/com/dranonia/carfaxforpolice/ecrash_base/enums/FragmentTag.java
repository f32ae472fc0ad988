/*
 * Each constant pairs a screen with a fixed AppConstants module string. AppFragmentManager uses
 * the constant's name() as the fragment and back stack tag, so renaming a constant changes those
 * tags.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums;

import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;

/**
 * Screens shown inside a BaseActivity; the module names the case FragmentFactory builds.
 */
public enum FragmentTag {
    PartyListFragment(AppConstants.PARTY_LIST_FRAGMENT),
    PartyDetailsFragment(AppConstants.PARTY_DETAILS_FRAGMENT),
    DriverFormFragment(AppConstants.DRIVER_FORM_FRAGMENT),
    VehicleFormFragment(AppConstants.VEHICLE_FORM_FRAGMENT),
    InsuranceFormFragment(AppConstants.INSURANCE_FORM_FRAGMENT),
    PassengerFormFragment(AppConstants.PASSENGER_FORM_FRAGMENT);

    private final String module;

    FragmentTag(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }
}
