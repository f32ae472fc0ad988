/*
 * Supplies a set of five party types with their own icon set and forwards every lookup to the
 * StatePartyType helpers along with that list.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultPartyType extends StatePartyType {
    /**
     * Order fixes the positions that getPartyTypeIcon and getPartyTypeKey resolve. Only the
     * "other" entry passes the extra true flag, and it has no subtype list here.
     */
    static final List<PartyTypeOption> DEFAULT_PARTY_TYPES = new ArrayList<>(Arrays.asList(
            new PartyTypeOption("vehicle_driver_passenger", "DRIVER", R.drawable.car),
            new PartyTypeOption("parked_vehicle", "PARKED_VEHICLE", R.drawable.parking),
            new PartyTypeOption("pedestrian", "PEDESTRIAN", R.drawable.walk),
            new PartyTypeOption("bicyclist", "BICYCLIST", R.drawable.bike_icon_24),
            new PartyTypeOption("other", "OTHER", R.drawable.train, true)
    ));

    @Override
    public ArrayList<PartyTypeOption> getParties() {
        // Returns the shared static list by cast, which holds because the list is built as an
        // ArrayList. Changes made by a caller affect all instances.
        return (ArrayList<PartyTypeOption>) DEFAULT_PARTY_TYPES;
    }
    
    @Override
    public int getPartyTypeIcon(int selectedPartyTypePosition) {
        return getPartyTypeIcon(selectedPartyTypePosition, DEFAULT_PARTY_TYPES);
    }
    
    @Override
    public int getPartyTypeIconByKey(String key) {
        return getPartyTypeIconByKey(key, DEFAULT_PARTY_TYPES);
    }

    @Override
    public String getPartyTypeKey(int selectedPartyTypePosition) {
        return getPartyTypeKey(selectedPartyTypePosition, DEFAULT_PARTY_TYPES);
    }

    @Override
    public PartyTypeOption getPartyTypeOptionByKey(String key) {
        return getPartyTypeOptionByKey(key, DEFAULT_PARTY_TYPES);
    }

    @Override
    public PartyTypeOption getSubtypeOptionByKey(String key) {
        return getSubtypeOptionByKey(key, DEFAULT_PARTY_TYPES);
    }
}
