/*
 * Defines a flat nine-entry party-type menu and hides the driver tab only for parked vehicles. The
 * static list feeds the inherited position, key and icon lookups. The other tab rules are not
 * overridden, so they come from StatePartyType.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OHPartyType extends StatePartyType {

  /**
   * No entry has a subtype list. Five top-level entries, from wheelchair through
   * other_non_motorist, use the four-argument form with "OTHER" as the third string, although the
   * list has no top-level entry whose second string is "OTHER".
   */
  static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(Arrays.asList(new PartyTypeOption("vehicle_driver_passenger",
      "DRIVER",
      R.drawable.vehicle_v3),
      new PartyTypeOption("parked_vehicle",
          "PARKED_VEHICLE",
          R.drawable.parked_vehicle_v3),
      new PartyTypeOption("pedestrian_skater", "PEDESTRIAN_SKATER", R.drawable.pedestrian_v3),
      new PartyTypeOption("bicyclist", "BICYCLIST",
          R.drawable.bicyclist_v3),
      new PartyTypeOption("wheelchair", "WHEELCHAIR",
          "OTHER",R.drawable.person_conveyances_v3),
      new PartyTypeOption("animal_with_rider", "ANIMAL_WITH_RIDER",
          "OTHER",R.drawable.equestrian_v3),
      new PartyTypeOption("animal_drawn_vehicle", "ANIMAL_DRAWN_VEHICLE",
          "OTHER",R.drawable.equestrian_v3),
      new PartyTypeOption("train", "TRAIN",
          "OTHER",R.drawable.train_v3),
      new PartyTypeOption("other_non_motorist", "OTHER_NON_MOTORIST",
          "OTHER",
          R.drawable.non_motorist_vehicle_v3)));

  /**
   * An instance field, rebuilt for each object. The match is exact and case-sensitive against type
   * strings such as "PARKED_VEHICLE".
   */
  private final List<String> PARTY_TYPES_WITHOUT_DRIVER = new ArrayList<String>(Arrays.asList(
      "PARKED_VEHICLE"
  ));

  @Override
  public ArrayList<PartyTypeOption> getParties() {
    return (ArrayList<PartyTypeOption>) PARTY_TYPES;
  }

  /**
   * For example, "PARKED_VEHICLE" returns false, while "TRAIN", null or any other string returns
   * true.
   */
  @Override
  public boolean shouldDriverTabAppear(String type) {
    return !(PARTY_TYPES_WITHOUT_DRIVER.contains(type));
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
