/*
 * Supplies the party types for IL reports: four direct types plus an "other" option that holds six
 * subtypes, from driverless vehicles to trains. A static block builds the subtype list first so it
 * can be nested into the "other" entry. Each lookup override then hands the top-level list to the
 * matching StatePartyType helper. Unlike COPartyType, tab visibility is not overridden here.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ILPartyType extends StatePartyType {
    static final List<PartyTypeOption> PARTY_TYPES;
    static {
        // Local to the static block, so these subtypes can be reached only through the "other"
        // entry. Each one carries "OTHER".
        final ArrayList<PartyTypeOption> SUBTYPE_OPTIONS = new ArrayList<>(Arrays.asList(
                new PartyTypeOption("driverless", "DRIVERLESS", "OTHER", R.drawable.driverless_v3),
                new PartyTypeOption("disabled_vehicle", "DISABLED_VEHICLE", "OTHER", R.drawable.disabled_vehicle_v3),
                new PartyTypeOption("equestrian", "EQUESTRIAN", "OTHER", R.drawable.equestrian_v3),
                new PartyTypeOption("non_motor_vehicle", "NON_MOTOR_VEHICLE", "OTHER", R.drawable.non_motorist_vehicle_v3),
                new PartyTypeOption("non_contact_vehicle", "NON_CONTACT_VEHICLE", "OTHER", R.drawable.non_contact_vehicle_v3),
                new PartyTypeOption("train", "TRAIN", "OTHER", R.drawable.train_v3)
        ));

        // This top-level list is what every lookup override passes on. Its order sets the
        // positions that getPartyTypeIcon and getPartyTypeKey take.
        PARTY_TYPES = new ArrayList<>(Arrays.asList(
                new PartyTypeOption("vehicle_driver_passenger", "DRIVER", R.drawable.vehicle_v3),
                new PartyTypeOption("parked_vehicle", "PARKED_VEHICLE", R.drawable.parked_vehicle_v3),
                new PartyTypeOption("pedestrian", "PEDESTRIAN", R.drawable.pedestrian_v3),
                new PartyTypeOption("bicyclist", "BICYCLIST", R.drawable.bicyclist_v3),
                new PartyTypeOption("other", "OTHER",
                        R.drawable.unknown_type_non_motorist_v3, SUBTYPE_OPTIONS,
                        "other")
        ));
    }

    @Override
    public ArrayList<PartyTypeOption> getParties() {
        // The cast holds because the list is built as an ArrayList. The shared list itself is
        // returned, not a copy.
        return (ArrayList<PartyTypeOption>) PARTY_TYPES;
    }
    
    @Override
    public int getPartyTypeIcon(int selectedPartyTypePosition) {
        return getPartyTypeIcon(selectedPartyTypePosition, PARTY_TYPES);
    }
    
    @Override
    public int getPartyTypeIconByKey(String key) {
        return getPartyTypeIconByKey(key, PARTY_TYPES);
    }

    @Override
    public String getPartyTypeKey(int selectedPartyTypePosition) {
        return getPartyTypeKey(selectedPartyTypePosition, PARTY_TYPES);
    }

    @Override
    public PartyTypeOption getPartyTypeOptionByKey(String key) {
        return getPartyTypeOptionByKey(key, PARTY_TYPES);
    }

    @Override
    public PartyTypeOption getSubtypeOptionByKey(String key) {
        return getSubtypeOptionByKey(key, PARTY_TYPES);
    }
}
