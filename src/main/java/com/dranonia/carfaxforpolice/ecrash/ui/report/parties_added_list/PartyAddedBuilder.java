/*
 * Decorates a party row with its type. It reads the party's type key and its subType.key from the
 * JSON, then resolves both to PartyTypeOptions through a StatePartyType chosen from the agency
 * state. It appends the subtype name as small text and sets a leading type icon with a trailing
 * chevron. Lookup or icon failures are logged, and the row keeps its header text.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list;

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

    /**
     * The agency state and its StatePartyType are read once, when the builder is created.
     */
    private String agencyState = Settings.getInstance().getAgencyState();
    private StatePartyType statePartyType = StatePartyTypeFactory.createStatePartyType(agencyState);

    private String TAG = getClass().getSimpleName();

    public PartyAddedBuilder() {};

    public TextView getTextView(TextView textView, JsonObject party) {
        JsonElement supposedPartyKey = party.get("type");

        String subTypeKey = getSubTypeKey(party);
        // A party without "type" looks up the empty key.
        String partyKey = (supposedPartyKey == null) ? "" : supposedPartyKey.getAsString();

        PartyTypeOption partyTypeOption = statePartyType.getPartyTypeOptionByKey(partyKey);
        PartyTypeOption subTypeOption = statePartyType.getSubtypeOptionByKey(subTypeKey);
        if (partyTypeOption == null && subTypeOption != null) partyTypeOption = subTypeOption;

        // If neither option resolves, addIcon throws on null; the error is logged and the row
        // keeps its header without icons.
        try {
            addSubTitle(textView, subTypeOption);

            if (subTypeOption != null) {
                addIcon(textView, subTypeOption);
            } else {
                addIcon(textView, partyTypeOption);
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG,"Party Type Key unsuccessfully parsed from JSON \n" + e.getMessage());
        }
        return textView;
    }

    private String getSubTypeKey(JsonObject party) {
        String subTypeKey;
        try {
            // A missing subType or key raises NullPointerException here, which yields the empty
            // key.
            subTypeKey = party.get("subType").getAsJsonObject().get("key").getAsString();
        } catch (NullPointerException e) {
            subTypeKey = "";
        }
        return subTypeKey;
    }

    private void addIcon(TextView textView, PartyTypeOption partyTypeOption) {
        int iconId = partyTypeOption.getIcon();
        // The relative start and end positions put the type icon first and the chevron last,
        // swapping sides in right-to-left layouts.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, R.drawable.ic_chevron_right_black_24dp, 0);
    }

    private void addSubTitle(TextView textView, PartyTypeOption subTypeOption) {
        if (subTypeOption != null) {
            textView.append("\n");
            String subTitle = subTypeOption.getName();
            // The subtype name is wrapped in small tags so it shows smaller on its own line under
            // the header.
            Spanned smallText = Html.fromHtml("<small>"+ subTitle + "</small>");
            textView.append(smallText);
        }
    }
}
