/*
 * Extends the default party-type menu with a skater option and serves it to StatePartyType's
 * lookups. The class copies the shared default list at class initialization, appends one entry,
 * and then passes the result to every inherited helper.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.List;

public class MAPartyType extends StatePartyType {

  /**
   * Copies DEFAULT_PARTY_TYPES into a new ArrayList so the append below leaves the default list
   * untouched. The copy is shallow, so the option objects themselves are shared with the default
   * list.
   */
  static final List<PartyTypeOption> PARTY_TYPES = new ArrayList<PartyTypeOption>(DefaultPartyType.DEFAULT_PARTY_TYPES);
  static {
    // Runs after the field initializer because static initializers execute in textual order.
    // Appending at the end keeps each default entry at its original position, and the skater's
    // position equals the default list's size.
    PARTY_TYPES.add(
        new PartyTypeOption(
            "skater",
            "SKATER",
            R.drawable.skate
        )
    );
  }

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
