/*
 * Holds the per-state tree of party type options and the lookups over it; each concrete state
 * subclass supplies the options through getParties and the abstract key and position lookups. The
 * package-private overloads take an option list as an argument and search it, descending into each
 * option's sub-options. The tab-visibility hooks default to showing every tab and blocking no
 * party, and getPartiesWithoutVehicleTab rebuilds the tree using shouldVehicleTabAppear.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

import java.util.ArrayList;
import java.util.List;

public abstract class StatePartyType {

    static final String OTHER_PARTY_TYPE_KEY = "OTHER";

    public abstract ArrayList<PartyTypeOption> getParties();

    public abstract PartyTypeOption getPartyTypeOptionByKey(String typeKey);

    public abstract PartyTypeOption getSubtypeOptionByKey(String typeKey);

    public abstract int getPartyTypeIcon(int pos);

    public abstract String getPartyTypeKey(int pos);

    public abstract int getPartyTypeIconByKey(String key);

    /**
     * Default hooks: every tab appears for every key, and subclasses override them per key.
     */
    public boolean shouldVehicleTabAppear(String key) {
        return true;
    }

    public boolean shouldDriverTabAppear(String key) {
        return true;
    }

    public boolean shouldPassengersAppear(String key) {
        return true;
    }

    public boolean shouldInsuranceTabAppear(String key) {
        return true;
    }

    public boolean shouldPartyBeBlocked(String key) {
        return false;
    }

    /**
     * Returns a new filtered tree and keeps only leaves whose key passes shouldVehicleTabAppear; a
     * null argument starts from getParties(). Parents are not tested by key: each is rebuilt as a
     * new PartyTypeOption holding only its surviving children, and it is dropped when none
     * survive. For example, parent P with children A (passes) and B (fails) becomes a new P
     * containing only [A].
     */
    public ArrayList<PartyTypeOption> getPartiesWithoutVehicleTab(List<PartyTypeOption> partyTypeOptions) {
        List<PartyTypeOption> listOfPartyTabsAvailable;

        if (partyTypeOptions == null) {
            listOfPartyTabsAvailable = getParties();
        } else {
            listOfPartyTabsAvailable = partyTypeOptions;
        }

        ArrayList<PartyTypeOption> partyTypeOptionsWithoutVehicleTab = new ArrayList<>();
        for (PartyTypeOption partyTypeOption : listOfPartyTabsAvailable) {
            // A null sub-option list and an empty one are both treated as a leaf.
            if (partyTypeOption.getSubOptions() == null || partyTypeOption.getSubOptions().size() == 0) {
                if (shouldVehicleTabAppear(partyTypeOption.getKey())) {
                    partyTypeOptionsWithoutVehicleTab.add(partyTypeOption);
                }
            } else {
                ArrayList<PartyTypeOption> result = getPartiesWithoutVehicleTab(partyTypeOption.getSubOptions());
                if (result.size() > 0) {
                    partyTypeOptionsWithoutVehicleTab.add(new PartyTypeOption(partyTypeOption.getNameKey(), partyTypeOption.getKey(), partyTypeOption.getIcon(), result, partyTypeOption.getToolbarText()));
                }
            }
        }
        return partyTypeOptionsWithoutVehicleTab;
    }

    /**
     * Depth-first search that compares keys ignoring case and returns null when nothing matches.
     * With searchForSubOnly true, the options in the given list cannot match themselves, but their
     * children can. The recursive call passes false, so a match at any deeper level is returned.
     */
    PartyTypeOption getPartyTypeOptionByKey(String typeKey, List<PartyTypeOption> options, Boolean searchForSubOnly) {
        for (PartyTypeOption partyTypeOption : options) {
            if (partyTypeOption.getKey().equalsIgnoreCase(typeKey) && !searchForSubOnly) {
                return partyTypeOption;
            }

            PartyTypeOption resultFromSubSearch = getPartyTypeOptionByKey(typeKey, partyTypeOption.getSubOptions(), false);
            if (resultFromSubSearch != null) {
                return resultFromSubSearch;
            }
        }
        return null;
    }

    PartyTypeOption getPartyTypeOptionByKey(String typeKey, List<PartyTypeOption> options) {
        return getPartyTypeOptionByKey(typeKey, options, false);
    }

    PartyTypeOption getSubtypeOptionByKey(String typeKey, List<PartyTypeOption> options) {
        return getPartyTypeOptionByKey(typeKey, options, true);
    }

    /**
     * Returns the icon of an option at this level that matches ignoring case. Otherwise it
     * descends only into a parent that lists the key among its direct children, using an exact,
     * case-sensitive match in isParent. If nothing is found, the others drawable is the fallback.
     */
    int getPartyTypeIconByKey(String partyTypeKey, List<PartyTypeOption> partyTypeOptions) {
        for (PartyTypeOption partyTypeOption : partyTypeOptions) {
            if (partyTypeOption.getKey().equalsIgnoreCase(partyTypeKey)) {
                return partyTypeOption.getIcon();
            }

            if (!partyTypeOption.getSubOptions().isEmpty() && isParent(partyTypeKey, partyTypeOption)) {
                int icon = getPartyTypeIconByKey(partyTypeKey, partyTypeOption.getSubOptions());
                // A child icon of 0 falls back to the parent's icon; for example, a child with
                // icon 0 under a parent with icon X yields X.
                return icon == 0 ? partyTypeOption.getIcon() : icon;
            }
        }

        return R.drawable.others;
    }

    private boolean isParent(String childKey, PartyTypeOption parent) {
        for (PartyTypeOption child : parent.getSubOptions()) {
            if (child.getKey().equals(childKey)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A position at or past the end of the list yields the others drawable instead of throwing.
     */
    int getPartyTypeIcon(int pos, List<PartyTypeOption> partyTypeOptions) {
        if (pos >= partyTypeOptions.size()) {
            return R.drawable.others;
        }

        return partyTypeOptions.get(pos).getIcon();
    }

    /**
     * A position at or past the end of the list yields null rather than a key.
     */
    String getPartyTypeKey(int pos, List<PartyTypeOption> partyTypeOptions) {
        if (pos >= partyTypeOptions.size()) {
            return null;
        }

        return partyTypeOptions.get(pos).getKey();
    }
}
