/*
 * Decorates a party row title using the party's type and subtype keys, looked up in the party
 * types for the agency state from Settings. The subtype's name is appended on a new line in small
 * text. The start icon comes from the subtype when one is found, otherwise from the type.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.partiesaddedlist;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyType;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PartyAddedBuilder {
    private String agencyState = Settings.getInstance().getAgencyState();
    private StatePartyType statePartyType = StatePartyTypeFactory.createStatePartyType(agencyState);
    private String TAG;


    public PartyAddedBuilder() {
        this.TAG = this.getClass().getSimpleName();
    }

    public TextView getTextView(TextView partyTitle, JsonObject party) {
        JsonElement jsonPartyType = party.get("type");
        String jsonPartySubTypeKey = getSubTypeKey(party);
        // A missing type key, like a missing subtype key, becomes an empty string before lookup.
        String partyTypeKey = jsonPartyType != null ? jsonPartyType.getAsString() : "";

        PartyTypeOption partyType = statePartyType.getPartyTypeOptionByKey(partyTypeKey);
        PartyTypeOption partySubType = statePartyType.getPartyTypeOptionByKey(jsonPartySubTypeKey);

        // Any exception while decorating, such as from a null option, is logged, and the title is
        // returned with whatever was already added.
        try {
            addSubTitle(partyTitle, partySubType);
            if (partySubType != null) {
                addIcon(partyTitle, partySubType);
            } else {
                addIcon(partyTitle, partyType);
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "Party Type Key unsuccessfully parsed from JSON \n" + e.getMessage());
        }
        return partyTitle;
    }

    private String getSubTypeKey(JsonObject party) {
        String result;
        try {
            result = party.get("subType").getAsJsonObject().get("key").getAsString();
        } catch (NullPointerException e) {
            result = "";
        }
        return result;
    }

    /**
     * The end chevron appears only for unblocked types, matching rows that can open details; 0
     * means no drawable.
     */
    private void addIcon(TextView partyTitle, PartyTypeOption partyType) {
        partyTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                partyType.getIcon(), 0,
                partyType.isBlocked() ? 0 : R.drawable.ic_chevron_right_black_24dp, 0);
    }

    private void addSubTitle(TextView partyTitle, PartyTypeOption partySubType) {
        if (partySubType != null) {
            partyTitle.append("\n");
            String subtitleString = "<small>" + partySubType.getName() + "</small>";
            Spanned text = Html.fromHtml(subtitleString);
            partyTitle.append(text);

        }

    }

}
