/*
 * Maps a fragment tag to a new form or list fragment by switching on the tag's module string, and
 * passes the Parcelable argument on only to the passenger form and the party list.
 */
package com.dranonia.carfaxforpolice.ecrash_base.factory;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.driver.DriverFormFragmentFactory;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.insurance.InsuranceFormFragmentFactory;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.PassengerFormFragmentFactory;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.vehicle.VehicleFormFragmentFactory;
import com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list.PartiesAddedListFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details.SelectedPartyDetailsFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;

public class FragmentFactory {
    /**
     * Module strings must match exactly. A tag whose module is not listed falls to the default and
     * yields null, so callers must handle a missing fragment. The driver, vehicle, insurance and
     * details fragments ignore arg, so it may be null for them.
     */
    public static Fragment getFragment(FragmentTag fragment, Parcelable arg) {
        switch (fragment.getModule()) {
            case "driver_form_fragment":
                return DriverFormFragmentFactory.INSTANCE.getDriverFormFragment();

            case "vehicle_form_fragment":
                return VehicleFormFragmentFactory.INSTANCE.getVehicleFormFragment();

            case "insurance_form_fragment":
                return InsuranceFormFragmentFactory.INSTANCE.getInsuranceFormFragment();

            case "passenger_form_fragment":
                return PassengerFormFragmentFactory.INSTANCE.getPassengerFormFragment(arg);

            case "party_list_fragment":
                return PartiesAddedListFragment.newInstance(arg);

            case "party_details_fragment":
                return SelectedPartyDetailsFragment.newInstance();
            default: return null;
        }
    }
}
