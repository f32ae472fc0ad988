package com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details;

/**
 * Tag of one row on the party details screen: which form the row opens and, for a passenger row,
 * the passenger's index.
 */
public class SelectedPartyDetailsOption {
    private final int type;
    private final int index;

    public SelectedPartyDetailsOption(int type) {
        this(type, 0);
    }

    public SelectedPartyDetailsOption(int type, int index) {
        this.type = type;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
