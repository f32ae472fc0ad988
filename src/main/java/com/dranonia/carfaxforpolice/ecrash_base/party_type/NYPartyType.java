/*
 * Defines a flat menu of eight party types with no subtypes, and forwards every lookup to the
 * inherited StatePartyType helpers with this static list. The tab-visibility methods are not
 * overridden here, so those rules come from StatePartyType unchanged.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NYPartyType extends StatePartyType {

  /**
   * Only the three-argument constructor is used, so no entry carries a parent type, subtype list
   * or prompt key. In the all-terrain entry, the first and second strings are spelled differently
   * from each other.
   */
  static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(Arrays.asList(new PartyTypeOption("vehicle_driver_passenger",
      "DRIVER",
      R.drawable.vehicle_v3),
      new PartyTypeOption("parked_vehicle",
          "PARKED_VEHICLE",
          R.drawable.parked_vehicle_v3),
      new PartyTypeOption("pedestrian", "PEDESTRIAN", R.drawable.pedestrian_v3),
      new PartyTypeOption("bicyclist", "BICYCLIST",
          R.drawable.bicyclist_v3),
      new PartyTypeOption("all_terain", "ALL_TERRAIN",
          R.drawable.all_terain_v3),
      new PartyTypeOption("snowmobile", "SNOWMOBILE",
          R.drawable.snowmobile_v3),
      new PartyTypeOption("in_line_skater", "IN_LINE_SKATER",
          R.drawable.in_line_skater_v3),
      new PartyTypeOption("other", "OTHER", R.drawable.unknown_type_non_motorist_v3)));

  /**
   * Returns the shared static list itself, and PartyTypeOptions.get() returns the same object.
   */
  @Override
  public ArrayList<PartyTypeOption> getParties() {
    return (ArrayList<PartyTypeOption>) PARTY_TYPES;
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
