/*
 * Defines a five-entry party-type menu in which pedestrian, bicyclist and other open subtype
 * lists. It also hides the vehicle, insurance and passenger sections for three non-vehicle types.
 * The static list feeds the inherited lookups. One shared string list, reached under three field
 * names, drives all three visibility overrides, so those sections always appear or disappear
 * together. The driver tab and blocking rules are not overridden here.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PAPartyType extends StatePartyType {

  /**
   * Unlike the prompt keys in the other menus, the fifth argument of each grouped entry is the
   * group's own first string, such as "pedestrian". The pedestrian and bicyclist groups each
   * contain a subtype that repeats the parent's strings exactly, so the key alone does not tell
   * parent from subtype.
   */
  static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(Arrays.asList(new PartyTypeOption("vehicle_driver_passenger",
      "DRIVER",
      R.drawable.vehicle_v3),
      new PartyTypeOption(
          "parked_vehicle",
          "PARKED_VEHICLE",
          R.drawable.parked_vehicle_v3
      ),
      new PartyTypeOption("pedestrian",
          "PEDESTRIAN",
          R.drawable.pedestrian_v3,
          new ArrayList<PartyTypeOption>(Arrays.asList(
              new PartyTypeOption(
                  "pedestrian",
                  "PEDESTRIAN",
                  "PEDESTRIAN",
                  R.drawable.pedestrian_v3
              ),
              new PartyTypeOption(
                  "pedestrian_conveyance_wheelchair",
                  "PEDESTRIAN_CONVEYANCE_WHEELCHAIR",
                  "PEDESTRIAN",
                  R.drawable.pedestrian_v3
              )
          )),
          "pedestrian"
      ),
      new PartyTypeOption(
          "bicyclist",
          "BICYCLIST",
          R.drawable.bicyclist_v3,
          new ArrayList<PartyTypeOption>(Arrays.asList(
              new PartyTypeOption(
                  "bicyclist",
                  "BICYCLIST",
                  "BICYCLIST",
                  R.drawable.bicyclist_v3
              ),
              new PartyTypeOption(
                  "other_pedalcycle",
                  "OTHER_PEDALCYCLE",
                  "BICYCLIST",
                  R.drawable.bicyclist_v3
              )
          )),
          "bicyclist"
      ),
      new PartyTypeOption(
          "other",
          "OTHER",
          R.drawable.unknown_type_non_motorist_v3,
          new ArrayList<PartyTypeOption>(Arrays.asList(
              new PartyTypeOption(
                  "animal_with_rider",
                  "ANIMAL_WITH_RIDER",
                  "OTHER",
                  R.drawable.equestrian_v3
              ),
              new PartyTypeOption(
                  "animal_drawn_vehicle",
                  "ANIMAL_DRAWN_VEHICLE",
                  "OTHER",
                  R.drawable.equestrian_v3
              ),
              new PartyTypeOption(
                  "personal_delivery_device",
                  "PERSONAL_DELIVERY_DEVICE",
                  "OTHER",
                  R.drawable.personal_delivery_device
              ),
              new PartyTypeOption(
                  "train",
                  "TRAIN",
                  "OTHER",
                  R.drawable.train_v3
              ),
              new PartyTypeOption(
                  "other_non_motorist",
                  "OTHER_NON_MOTORIST",
                  "OTHER",
                  R.drawable.non_motorist_vehicle_v3
              )
          )),
          "other"
      )

  ));


  /**
   * Matching is exact and case-sensitive. "PEDESTRIAN" and its wheelchair subtype hide the vehicle
   * data, but "BICYCLIST", "OTHER_PEDALCYCLE", "TRAIN" and the other OTHER subtypes keep it. Only
   * PERSONAL_DELIVERY_DEVICE hides it within the OTHER group.
   */
  private final List<String> PARTY_TYPES_WITHOUT_VEHICLE_INFO = new ArrayList<String>(Arrays.asList(
      "PEDESTRIAN",
      "PEDESTRIAN_CONVEYANCE_WHEELCHAIR",
      "PERSONAL_DELIVERY_DEVICE"
  ));

  /**
   * Aliases the list above rather than copying it, and the passenger field aliases this one, so
   * all three names point to one object. Instance fields initialize in textual order, and Java
   * rejects a forward reference here, so these two lines must stay below the list they refer to.
   */
  private final List<String> PARTY_TYPES_WITHOUT_INSURANCE = PARTY_TYPES_WITHOUT_VEHICLE_INFO;
  private final List<String> PARTY_TYPES_WITHOUT_PASSENGERS = PARTY_TYPES_WITHOUT_INSURANCE;

  @Override
  public ArrayList<PartyTypeOption> getParties() {
    return (ArrayList<PartyTypeOption>) PARTY_TYPES;
  }

  /**
   * For example, "PERSONAL_DELIVERY_DEVICE" returns false and "DRIVER" returns true. A null type
   * returns true.
   */
  @Override
  public boolean shouldVehicleTabAppear(String type) {
    return !(PARTY_TYPES_WITHOUT_VEHICLE_INFO.contains(type));
  }

  @Override
  public boolean shouldInsuranceTabAppear(String type) {
    return !(PARTY_TYPES_WITHOUT_INSURANCE.contains(type));
  }

  /**
   * Reaches the same list as the vehicle check through two aliases, so passengers appear exactly
   * when the vehicle tab does.
   */
  @Override
  public boolean shouldPassengersAppear(String type) {
    return !(PARTY_TYPES_WITHOUT_PASSENGERS.contains(type));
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
  public int getPartyTypeIcon(int selectedPartyTypePosition) {
    return getPartyTypeIcon(selectedPartyTypePosition, PARTY_TYPES);
  }

  @Override
  public int getPartyTypeIconByKey(String key) {
    return getPartyTypeIconByKey(key, PARTY_TYPES);
  }

  @Override
  public PartyTypeOption getSubtypeOptionByKey(String key) {
    return getSubtypeOptionByKey(key, PARTY_TYPES);
  }
}
