/*
 * Supplies the party types offered for AZ reports as a fixed list of options, each with a key, a
 * type name and an icon, and in some cases an extra "OTHER" argument. Each lookup override hands
 * that list to the matching helper inherited from StatePartyType, so this class decides only the
 * contents and order of the options.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AZPartyType extends StatePartyType {
    /**
     * List order defines the positions used by getPartyTypeIcon and getPartyTypeKey, so inserting
     * or reordering entries changes what a stored position resolves to. The last seven entries use
     * the four-argument form with "OTHER".
     */
    static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<>(Arrays.asList(
            new PartyTypeOption("vehicle_driver_passenger", "DRIVER", R.drawable.vehicle_v3),
            new PartyTypeOption("parked_vehicle", "PARKED_VEHICLE", R.drawable.parked_vehicle_v3),
            new PartyTypeOption("pedestrian", "PEDESTRIAN", R.drawable.pedestrian_v3),
            new PartyTypeOption("bicyclist", "BICYCLIST", R.drawable.bicyclist_v3),
            new PartyTypeOption("person_conveyances", "PERSON_CONVEYANCES", "OTHER", R.drawable.person_conveyances_v3),
            new PartyTypeOption("other_cyclist", "OTHER_CYCLIST", "OTHER", R.drawable.other_cyclist_v3),
            new PartyTypeOption("person_in_on_building", "PERSON_IN_ON_BUILDING", "OTHER", R.drawable.person_in_on_building_v3),
            new PartyTypeOption("occupant_of_non_motor", "NON_MOTOR_VEHICLE_OCCUPANT", "OTHER", R.drawable.occupant_of_non_motor_v3),
            new PartyTypeOption("unknown_type_of_non_motorist", "UNKNOWN_TYPE_NON_MOTORIST", "OTHER", R.drawable.unknown_type_non_motorist_v3),
            new PartyTypeOption("unknown_occupant_type", "UNKNOWN_OCCUPANT_TYPE", "OTHER", R.drawable.unknown_occupant_v3),
            new PartyTypeOption("unknown_non_occupant_type", "UNKNOWN_NON_OCCUPANT_TYPE", "OTHER", R.drawable.unknown_non_occupant_v3)
    ));

    @Override
    public ArrayList<PartyTypeOption> getParties() {
        // The cast holds because the list is created as an ArrayList. The shared static list
        // itself is returned, so a caller that changes it changes it for every instance.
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
