/*
 * Supplies the party types offered for CO reports and decides which detail tabs each type shows. A
 * static block first builds six subtypes, each marked "OTHER", and nests them inside the top-level
 * "other" option together with "select_other_type". The lookup overrides pass the top-level list
 * to helpers inherited from StatePartyType. The three should…Appear methods hide the vehicle,
 * insurance and passenger sections for the listed non-vehicle types.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class COPartyType extends StatePartyType {
    static final List<PartyTypeOption> PARTY_TYPES;
    static {
        // Built before PARTY_TYPES because the "other" entry takes this list as an argument. It is
        // local, so it can be reached only through that entry.
        final ArrayList<PartyTypeOption> SUBTYPE_OTHER_OPTIONS = new ArrayList<>(Arrays.asList(
                new PartyTypeOption("other_pedestrian", "OTHER_PEDESTRIAN", "OTHER", R.drawable.pedestrian_v3),
                new PartyTypeOption("other_bicyclist_cyclist", "OTHER_BICYCLIST_CYCLIST", "OTHER", R.drawable.other_cyclist_v3),
                new PartyTypeOption("other_non_motorist", "OTHER_NON_MOTORIST", "OTHER", R.drawable.non_motorist_vehicle_v3),
                new PartyTypeOption("personal_conveyance", "PERSONAL_CONVEYANCE", "OTHER", R.drawable.personal_conveyance_icon),
                new PartyTypeOption("scooter", "SCOOTER", "OTHER", R.drawable.scooter_icon),
                new PartyTypeOption("wheelchair", "WHEELCHAIR", "OTHER", R.drawable.person_conveyances_v3)
        ));

        // The order of this top-level list sets the positions read by getPartyTypeIcon and
        // getPartyTypeKey.
        PARTY_TYPES = new ArrayList<>(Arrays.asList(
                new PartyTypeOption("vehicle_driver_passenger", "VEHICLE_DRIVER_PASSENGER", R.drawable.vehicle_v3),
                new PartyTypeOption("parked_vehicle", "PARKED_VEHICLE", R.drawable.parked_vehicle_v3),
                new PartyTypeOption("motorcycle", "MOTORCYCLE", R.drawable.motorcycle_icon),
                new PartyTypeOption("pedestrian", "PEDESTRIAN", R.drawable.pedestrian_v3),
                new PartyTypeOption("bicyclist", "BICYCLIST", R.drawable.bicyclist_v3),
                new PartyTypeOption("other", "OTHER",
                        R.drawable.personal_conveyance_icon, SUBTYPE_OTHER_OPTIONS,
                        "select_other_type")
        ));
    }

    /**
     * Matched by exact, case-sensitive equals against type names, the second constructor argument,
     * of both top-level and subtype options. A name that is not listed, such as "MOTORCYCLE",
     * shows all tabs.
     */
    private final List<String> PARTY_TYPES_WITHOUT_VEHICLE_INFO = Arrays.asList("PERSONAL_CONVEYANCE", "BICYCLIST",
            "PEDESTRIAN", "OTHER_PEDESTRIAN", "OTHER_BICYCLIST_CYCLIST", "OTHER_NON_MOTORIST", "SCOOTER", "WHEELCHAIR");
    /**
     * Both of these refer to the same list object, so vehicle, insurance and passenger visibility
     * always agree. Giving one tab its own rules needs a separate list.
     */
    private final List<String> PARTY_TYPES_WITHOUT_INSURANCE = PARTY_TYPES_WITHOUT_VEHICLE_INFO;
    private final List<String> PARTY_TYPES_WITHOUT_PASSENGERS = PARTY_TYPES_WITHOUT_INSURANCE;

    @Override
    public ArrayList<PartyTypeOption> getParties() {
        return (ArrayList<PartyTypeOption>) PARTY_TYPES;
    }

    @Override
    public boolean shouldVehicleTabAppear(String partyType) {
        // For example, "SCOOTER" gives false and "PARKED_VEHICLE" gives true. Null is not in the
        // list, so it gives true.
        return !PARTY_TYPES_WITHOUT_VEHICLE_INFO.contains(partyType);
    }

    @Override
    public boolean shouldInsuranceTabAppear(String partyType) {
        return !PARTY_TYPES_WITHOUT_INSURANCE.contains(partyType);
    }

    @Override
    public boolean shouldPassengersAppear(String partyType) {
        return !PARTY_TYPES_WITHOUT_PASSENGERS.contains(partyType);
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
