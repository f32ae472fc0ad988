/*
 * Defines a seven-entry party-type menu and decides, per type string, which report tabs appear and
 * whether a party is blocked. The static PARTY_TYPES list feeds the inherited position and key
 * lookups. Three per-instance string lists drive the should* overrides through exact,
 * case-sensitive contains() checks against the uppercase type strings. A type that is null or
 * absent from a list is not in it, so it is not blocked and every tab appears. Train and street
 * car are the most restricted: they are blocked, have no driver tab and have no vehicle data.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LAPartyType extends StatePartyType {

    /**
     * Pedestrian, bicyclist and train each list a subtype that repeats the parent's own first and
     * second strings. That string alone does not tell the parent and the subtype apart. The OTHER
     * group's subtypes all name "OTHER" as their parent, while OTHER itself has no entry in the
     * string lists below.
     */
    static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(Arrays.asList(
            new PartyTypeOption(
                    "vehicle_driver_passenger",
                    "DRIVER",
                    R.drawable.vehicle_v3
            ),
            new PartyTypeOption(
                    "parked_vehicle",
                    "PARKED_VEHICLE",
                    R.drawable.parked_vehicle_v3
            ),
            new PartyTypeOption(
                    "working_vehicle",
                    "WORKING_VEHICLE",
                    R.drawable.farm_equipment
            ),
            new PartyTypeOption(
                    "pedestrian",
                    "PEDESTRIAN",
                    R.drawable.pedestrian_v3,
                    new ArrayList<PartyTypeOption>(
                            Arrays.asList(
                                    new PartyTypeOption(
                                            "pedestrian",
                                            "PEDESTRIAN",
                                            "PEDESTRIAN",
                                            R.drawable.pedestrian_v3
                                    ),
                                    new PartyTypeOption(
                                            "other_pedestrian",
                                            "OTHER_PEDESTRIAN",
                                            "PEDESTRIAN",
                                            R.drawable.skate
                                    )
                            )
                    ),
                    "select_pedestrian_type"
            ),
            new PartyTypeOption(
                    "bicyclist",
                    "BICYCLIST",
                    R.drawable.bicyclist_v3,
                    new ArrayList<PartyTypeOption>(
                            Arrays.asList(
                                    new PartyTypeOption(
                                            "bicyclist",
                                            "BICYCLIST",
                                            "BICYCLIST",
                                            R.drawable.bicyclist_v3
                                    ),
                                    new PartyTypeOption(
                                            "other_bicyclist",
                                            "OTHER_BICYCLIST",
                                            "BICYCLIST",
                                            R.drawable.other_cyclist_v3
                                    )
                            )
                    ),
                    "select_bicyclist_type"
            ),
            new PartyTypeOption(
                    "train",
                    "TRAIN",
                    R.drawable.train_v3,
                    new ArrayList<PartyTypeOption>(
                            Arrays.asList(
                                    new PartyTypeOption(
                                            "train",
                                            "TRAIN",
                                            "TRAIN",
                                            R.drawable.train_v3
                                    ),
                                    new PartyTypeOption(
                                            "street_car",
                                            "STREET_CAR",
                                            "TRAIN",
                                            R.drawable.street_car
                                    )
                            )

                    ),
                    "select_train_type"
            ),
            new PartyTypeOption(
                    "other",
                    "OTHER",
                    R.drawable.unknown_type_non_motorist_v3,
                    new ArrayList<PartyTypeOption>(
                            Arrays.asList(
                                    new PartyTypeOption(
                                            "occupant_of_non_motor_vehicle_transportation",
                                            "OCCUPANT_OF_NON_MOTOR_VEHICLE",
                                            "OTHER",
                                            R.drawable.non_motorist_vehicle_v3
                                    ),
                                    new PartyTypeOption(
                                            "person_in_or_on_building",
                                            "PERSON_IN_OR_ON_BUILDING",
                                            "OTHER",
                                            R.drawable.person_in_on_building_v3
                                    ),
                                    new PartyTypeOption(
                                            "unknown_non_motorist",
                                            "UNKNOWN_NON_MOTORIST",
                                            "OTHER",
                                            R.drawable.unknown_type_non_motorist_v3
                                    )
                            )

                    ),
                    "select_other_type"
            )

    ));

    /**
     * A parked vehicle loses only its driver tab; it is absent from the vehicle-info list, so its
     * vehicle, insurance and passenger sections still show.
     */
    private final List<String> PARTY_TYPES_WITHOUT_DRIVER = new ArrayList<String>(Arrays.asList(
            "PARKED_VEHICLE",
            "TRAIN",
            "STREET_CAR"
    ));

    /**
     * Holds both top-level and subtype strings. A party is matched by whichever string it is
     * stored under, and "OTHER" is not listed. For example, "OTHER_PEDESTRIAN" hides the vehicle
     * tab, while "OTHER" keeps it. This one list drives the vehicle, insurance and passenger
     * checks, so those three always agree.
     */
    private final List<String> PARTY_TYPES_WITHOUT_VEHICLE_INFO = new ArrayList<String>(Arrays.asList(
            "PEDESTRIAN",
            "OTHER_PEDESTRIAN",
            "BICYCLIST",
            "OTHER_BICYCLIST",
            "TRAIN",
            "STREET_CAR",
            "OCCUPANT_OF_NON_MOTOR_VEHICLE",
            "PERSON_IN_OR_ON_BUILDING",
            "UNKNOWN_NON_MOTORIST"
    ));

    /**
     * Both entries also appear in the two lists above, so a blocked party also shows no driver,
     * vehicle, insurance or passenger sections.
     */
    private final List<String> PARTY_TYPES_BLOCKED = new ArrayList<String>(Arrays.asList(
            "TRAIN",
            "STREET_CAR"
    ));

    /**
     * Returns the shared static list, so changes made through it are also seen by
     * PartyTypeOptions.get().
     */
    @Override
    public ArrayList<PartyTypeOption> getParties() {
        return (ArrayList<PartyTypeOption>) PARTY_TYPES;
    }

    /**
     * Only TRAIN and STREET_CAR return true. The match is exact, so "train" in lower case is not
     * blocked.
     */
    @Override
    public boolean shouldPartyBeBlocked(String type) {
        return (PARTY_TYPES_BLOCKED.contains(type));
    }

    /**
     * Returns false only for PARKED_VEHICLE, TRAIN and STREET_CAR.
     */
    @Override
    public boolean shouldDriverTabAppear(String type) {
        return !(PARTY_TYPES_WITHOUT_DRIVER.contains(type));
    }

    /**
     * For example, "BICYCLIST" returns false, while "DRIVER" and "PARKED_VEHICLE" return true.
     */
    @Override
    public boolean shouldVehicleTabAppear(String type) {
        return !(PARTY_TYPES_WITHOUT_VEHICLE_INFO.contains(type));
    }

    /**
     * Uses the vehicle-info list, so insurance shows exactly when the vehicle tab does.
     */
    @Override
    public boolean shouldInsuranceTabAppear(String type) {
        return !(PARTY_TYPES_WITHOUT_VEHICLE_INFO.contains(type));
    }

    /**
     * Uses the same list again, so passengers follow the vehicle tab.
     */
    @Override
    public boolean shouldPassengersAppear(String type) {
        return !(PARTY_TYPES_WITHOUT_VEHICLE_INFO.contains(type));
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
