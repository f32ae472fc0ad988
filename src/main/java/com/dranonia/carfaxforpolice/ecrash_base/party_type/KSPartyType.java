/*
 * Supplies a fixed party-type menu for StatePartyType as a static list of six top-level options,
 * two of which (parked vehicle and pedestrian) carry a nested subtype list and a prompt key. Every
 * lookup override passes this same list to the inherited two-argument helper, so the list is the
 * single source for positions, keys and icons. PartyTypeOptions.get() hands out this same list
 * object.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KSPartyType extends StatePartyType {

  /**
   * Built as an ArrayList so the cast in getParties() succeeds. Each subtype's third string
   * repeats its parent's second string; for example, LEGALLY_PARKED_VEHICLE names PARKED_VEHICLE.
   * Position lookups are resolved against this top-level order, so inserting or reordering entries
   * changes which option a stored position refers to.
   */
  static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(Arrays.asList(new PartyTypeOption("vehicle_driver_passenger", "DRIVER", R.drawable.vehicle_v3),
      new PartyTypeOption("parked_vehicle",
          "PARKED_VEHICLE",
          R.drawable.parked_vehicle_v3,
          new ArrayList<PartyTypeOption>(
              Arrays.asList(
                  new PartyTypeOption("legally_parked_vehicle",
                      "LEGALLY_PARKED_VEHICLE",
                      "PARKED_VEHICLE",
                      R.drawable.parked_vehicle_v3
                  ),
                  new PartyTypeOption("illegally_parked_vehicle",
                      "ILLEGALLY_PARKED_VEHICLE",
                      "PARKED_VEHICLE",
                      R.drawable.parked_vehicle_v3
                  )
              )

          ), "select_parked_vehicle_type"),
      new PartyTypeOption("pedestrian",
          "PEDESTRIAN",
          R.drawable.pedestrian_v3,
          new ArrayList<PartyTypeOption>(
              Arrays.asList(
                  new PartyTypeOption("walking_jogging_playing_etc",
                      "WALKING_JOGGING_PLAYING",
                      "PEDESTRIAN",
                      R.drawable.pedestrian_v3
                  ),
                  new PartyTypeOption("other",
                      "OTHER",
                      "PEDESTRIAN",
                      R.drawable.pedestrian_v3
                  ),
                  new PartyTypeOption("unknown",
                      "UNKNOWN",
                      "PEDESTRIAN",
                      R.drawable.pedestrian_v3
                  )
              ))
          , "select_pedestrian_type"),
      new PartyTypeOption("pedal_cycle", "PEDAL_CYCLE", R.drawable.bicyclist_v3),
      new PartyTypeOption("rider_of_animal", "RIDER_OF_ANIMAL", R.drawable.rider_of_animal_v3),
      new PartyTypeOption("train", "TRAIN", R.drawable.train_v3)));


  /**
   * Returns the shared static list itself, not a copy, so a caller that adds or removes entries
   * changes the menu for every instance and for PartyTypeOptions.get().
   */
  @Override
  public ArrayList<PartyTypeOption> getParties() {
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

  /**
   * Only the top-level list is passed in. The subtype lists are reachable only through their
   * parent entries inside it.
   */
  @Override
  public PartyTypeOption getSubtypeOptionByKey(String key) {
    return getSubtypeOptionByKey(key, PARTY_TYPES);
  }

}
