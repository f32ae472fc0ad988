/*
 * Lists the report's parties as tappable rows and drives adding and opening them. Parties are read
 * from the partiesInvolved array of the activity's modified form, and each row is tagged with its
 * index. A tap sets the activity's party position, then opens details, asks for a type or shows a
 * blocked notice. New parties and their types go through SelectPartyTypeActivity, whose result
 * creates or updates the party, saves the form, and then refreshes or navigates. The toolbar's
 * right button belongs to the activity and is wired only between onResume and onPause.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.partiesaddedlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash.ui.report.SelectPartyTypeActivity;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.PartyTypeOptions;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PartiesAddedListFragment extends BaseFragment implements View.OnClickListener, Refreshable {

    private static final String PARTY_LIST_OPTIONS = "party_list_options";
    private PartyAddedBuilder partyAddedBuilder;
    private JsonObject formData;
    private LinearLayout container;
    private TextView toolbarRightButton;
    /**
     * Shared by the toolbar add button and the empty-list auto-start. Without a network it shows
     * the no-internet dialog and opens nothing.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Utils.isNetworkAvailable(getActivity())) {
                NoInternetDialog dialog = NoInternetDialog.getDialog();
                dialog.showDialog(getActivity(), false);
            } else {
                showSelectPartyType();
            }
        }

        private void showSelectPartyType() {
            Intent intent = new Intent(getActivity(), SelectPartyTypeActivity.class);
            intent.putExtra("party_type_options", (ArrayList) PartyTypeOptions.get());
            // The result comes back under SELECT_PARTY_TYPE_FOR_NEW_PARTY, which onActivityResult
            // uses to append a party.
            startActivityForResult(intent, RequestCodes.SELECT_PARTY_TYPE_FOR_NEW_PARTY.getCode());
        }
    };

    /**
     * The parcel must be a PartiesAddedArguments, since onCreate reads it back under the same key
     * as that type.
     */
    public static Fragment newInstance(Parcelable partiesAddedArguments) {
        Fragment fragment = new PartiesAddedListFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARTY_LIST_OPTIONS, partiesAddedArguments);
        fragment.setArguments(args);
        return fragment;
    }

    public PartiesAddedListFragment() {
        this.partyAddedBuilder = new PartyAddedBuilder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PartiesAddedArguments partiesAddedArguments = this.getArguments().getParcelable(PARTY_LIST_OPTIONS);
        if (partiesAddedArguments == null) {
            throw new IllegalStateException("parcel cannot be null");
        }
        // For a NEW report, the first party is created here and the activity's intent is flagged
        // with new_party_already_created.
        if (partiesAddedArguments.getCode() == ReportOptionCode.NEW) {
            createFirstPartyAndNavigate(partiesAddedArguments.getSelectedType());
            this.getActivity().getIntent().putExtra("new_party_already_created", true);
        }
    }

    private void createFirstPartyAndNavigate(PartyTypeOption selectedTypeOption) {
        CrashReportActivity activity = ((CrashReportActivity) getActivity());
        // Returns early if any party exists, so a re-created fragment with the NEW code does not
        // add a second first party.
        JsonArray parties = (JsonArray) activity.getFormData().getModifiedForm().get("partiesInvolved");
        if (parties != null && parties.size() > 0) {
            return;
        }
        JsonObject party = activity.getFormData().createNewParty();
        // Position 0 is set before typing and saving, so the details screen opens on this party.
        activity.setPartyPosition(0);
        FormData.setPartyType(party, selectedTypeOption);
        activity.dispatchFormSave();
        // A party of a blocked type is still created and saved, but the user stays on the list.
        if (!selectedTypeOption.isBlocked()) {
            showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
        }
    }



    @Override
    protected int getResourceID() {
        return R.layout.party_list_fragment;
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.party_list_title));
    }

    @Override
    protected void initView() {
        initComponents(getView());
        populateComponents();

    }

    private void populateComponents() {
        // Cleared first so that refresh does not duplicate rows.
        container.removeAllViews();
        // if party added
        JsonArray parties = (JsonArray) formData.get("partiesInvolved");
        // With no parties, the add flow starts at once through a programmatic click on the toolbar
        // button. That opens the type selector or the no-internet dialog.
        if (parties == null || parties.size() == 0) {
            toolbarRightButton.setOnClickListener(toolbarClickListener);
            toolbarRightButton.performClick();
        } else {
            toolbarRightButton.setText(R.string.add_party);
            toolbarRightButton.setVisibility(View.VISIBLE);
            setTitle();

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // add party elements to the page
            for (int i = 0; i < parties.size(); i++) {
                TextView toAdd = getTextView(parties, inflater, i);
                container.addView(toAdd);
            }

        }
    }

    private TextView getTextView(JsonArray parties, LayoutInflater inflater, int i) {
        TextView partyTitle = prepareTextView(inflater, i);
        JsonObject party = parties.get(i).getAsJsonObject();
        return partyAddedBuilder.getTextView(partyTitle, party);
    }

    /**
     * The header shows a 1-based number while the tag keeps the 0-based index. For example, the
     * third party reads 3 and is tagged 2, which onClick passes to openAppropriateFragment.
     */
    private TextView prepareTextView(LayoutInflater inflater, int i) {
        TextView partyTitle;
        partyTitle = (TextView) inflater.inflate(R.layout.white_text_row, container, false);
        partyTitle.setText(getString(R.string.party_header_with_space, i + 1));
        partyTitle.setTag(i);

        partyTitle.setOnClickListener(this);
        return partyTitle;
    }

    /**
     * The listener is set again on every resume because onPause clears it and hides the shared
     * button.
     */
    @Override
    public void onResume() {
        super.onResume();
        toolbarRightButton.setVisibility(View.VISIBLE);
        toolbarRightButton.setOnClickListener(toolbarClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        toolbarRightButton.setVisibility(View.GONE);
        toolbarRightButton.setOnClickListener(null);
    }

    private void initComponents(View view) {
        CrashReportActivity crashReportActivity = (CrashReportActivity) getActivity();
        toolbarRightButton = crashReportActivity.getToolbarRightButton();
        formData = crashReportActivity.getFormData().getModifiedForm();
        container = view.findViewById(R.id.container);

    }


    @Override
    public void onClick(View v) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            NoInternetDialog dialog = NoInternetDialog.getDialog();
            dialog.showDialog(getActivity(), false);
            return;
        }

        // open party details
        Object tag = v.getTag();
        // Only party rows carry an Integer tag; other views are ignored.
        if (tag instanceof Integer) {
            openAppropriateFragment((Integer) tag);
        }
    }

    /**
     * Sets the activity's party position first, so whichever screen opens works on the tapped
     * party.
     */
    private void openAppropriateFragment(int tag) {
        ((CrashReportActivity) getActivity()).setPartyPosition(tag);
        JsonObject party = ((CrashReportActivity) getActivity()).getFormData().getParty(tag);

        // A party with no type, or an empty one, goes back to the type selector. Its index is
        // passed along, so the result updates this party instead of adding a new one.
        if (!party.has("type") || party.get("type").getAsString().isEmpty()) {
            Intent intent = new Intent(getActivity(), SelectPartyTypeActivity.class);
            intent.putExtra("party_type_options", (ArrayList) PartyTypeOptions.get());
            intent.putExtra("additional_arguments", tag);
            startActivityForResult(intent, RequestCodes.SELECT_PARTY_TYPE_FOR_EXISTING_PARTY.getCode());
        } else {
            String type = party.get("type").getAsString();
            // A subtype key takes precedence for the blocked check; for example, type X with
            // subType {key: Y} looks up Y.
            if (isHavingSubtype(party)) {
                type = party.get("subType").getAsJsonObject().get("key").getAsString();
            }
            PartyTypeOption partyType = StatePartyTypeFactory.createStatePartyType(Settings.getInstance().getAgencyState()).getPartyTypeOptionByKey(type);
            // A blocked type shows its blocked info in a dialog with one OK button instead of
            // opening details.
            if (partyType.isBlocked()) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(partyType.getBlockedInfo());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
            }
        }
    }

    /**
     * True only when subType exists and has a key. subType is read as a JSON object, so a
     * non-object value makes getAsJsonObject throw.
     */
    private boolean isHavingSubtype(JsonObject party) {
        return party.has("subType") && party.get("subType").getAsJsonObject().has("key");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result leaves the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            JsonArray parties = (JsonArray) formData.get("partiesInvolved");
            // An OK result without data leaves the screen when there are no parties, since there
            // is nothing to list; when parties exist, it is ignored.
            if (data == null && (parties == null || parties.size() == 0)) {
                getActivity().onBackPressed();
                return;
            } else if (data == null) {
                return;
            }

            // -1 marks an unrecognized request code, which returns without saving.
            int currentPosition = -1;
            CrashReportActivity activity = ((CrashReportActivity) getActivity());
            if (requestCode == RequestCodes.SELECT_PARTY_TYPE_FOR_NEW_PARTY.getCode()) {
                // The new party's index is the size before createNewParty runs. For example, 2
                // existing parties give position 2, and none yet gives 0.
                currentPosition = parties == null ? 0 : parties.size();
                activity.getFormData().createNewParty();
            } else if (requestCode == RequestCodes.SELECT_PARTY_TYPE_FOR_EXISTING_PARTY.getCode()) {
                // The selector is expected to echo back the index sent as additional_arguments in
                // openAppropriateFragment.
                currentPosition = (Integer) data.getSerializableExtra("additional_arguments");
            }

            if(currentPosition == -1) {
                return;
            }

            // The boolean result chooses below between redrawing the list and opening the party
            // details.
            boolean refreshRequired = Utils.setPartyType(data, activity, currentPosition);

            // The form is saved before either branch, so the new or retyped party is stored even
            // when details are not opened.
            activity.dispatchFormSave();

            if (refreshRequired) {
                refresh();
            } else {
                showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
            }
        }
    }

    @Override
    public void refresh() {
        initView();
    }


}
