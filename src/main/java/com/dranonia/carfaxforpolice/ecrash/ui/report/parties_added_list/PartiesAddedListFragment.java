/*
 * Shows the crash report's parties as a tappable list and sends each tap, or the toolbar's add
 * button, either to the party details screen or to a party-type picker. The rows come from the
 * partiesInvolved array in the form JSON held by CrashReportActivity. Each row's tag holds its
 * index, which becomes the activity's party position before navigating. When opened in NEW mode on
 * a fresh start, it creates the first party itself from the preselected type. Picker results
 * return through onActivityResult, which creates or updates the party, saves the form and opens
 * the details screen.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash.ui.report.SelectPartyTypeActivity;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.PartyTypeOptions;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PartiesAddedListFragment extends BaseFragment implements View.OnClickListener, Refreshable {

    /**
     * Bundle key shared by newInstance, which writes the arguments, and onCreate, which reads them
     * back.
     */
    private static final String PARTY_LIST_OPTIONS = "party_list_options";

    private LinearLayout container;

    /**
     * Set only in initComponents, so populateComponents and onActivityResult read it only after
     * initView has run.
     */
    private JsonObject formData;

    /**
     * Belongs to the activity; this fragment attaches its listener only while resumed.
     */
    private TextView toolbarRightButton;

    private PartyAddedBuilder partyAddedBuilder = new PartyAddedBuilder();

    /**
     * Add-party handler: when offline it shows the no-internet dialog instead of opening the
     * picker.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!Utils.isNetworkAvailable(getActivity())){
                NoInternetDialog.getDialog().showDialog(getActivity(), false);
            } else {
                showSelectPartyType();
            }
        }

        private void showSelectPartyType() {
            Intent intent = new Intent(getActivity(), SelectPartyTypeActivity.class);
            intent.putExtra("party_type_options", (ArrayList<PartyTypeOption>) PartyTypeOptions.get());
            // This request code tells onActivityResult to append a new party rather than retype an
            // existing one.
            startActivityForResult(intent, RequestCodes.SELECT_PARTY_TYPE_FOR_NEW_PARTY.getCode());
        }
    };

    /**
     * The Parcelable is expected to be a PartiesAddedArguments, since onCreate reads it back as
     * that type.
     */
    public static Fragment newInstance(Parcelable arguments) {
        PartiesAddedListFragment fragment = new PartiesAddedListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARTY_LIST_OPTIONS, arguments);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PartiesAddedArguments arguments = getArguments().getParcelable(PARTY_LIST_OPTIONS);
        if (arguments == null){
            throw new IllegalStateException("parcel cannot be null");
        }
        // On a restore the activity's form data is not read back yet, and the first party exists.
        if (arguments.getCode() == ReportOptionCode.NEW && savedInstanceState == null){
            createFirstPartyAndNavigate(arguments.getSelectedType());
            // The flag is set even when createFirstPartyAndNavigate returned early because parties
            // already existed.
            getActivity().getIntent().putExtra("new_party_already_created", true);
        }
    }

    /**
     * Returns without navigating if the form already has parties, so a repeated NEW launch adds no
     * duplicate. Otherwise it creates a party, selects position 0, stamps the chosen type on it,
     * saves the form and opens the details screen.
     */
    private void createFirstPartyAndNavigate(PartyTypeOption selectedTypeOption) {

        CrashReportActivity activity = (CrashReportActivity) getActivity();

        JsonArray existingParties = (JsonArray) activity.getFormData().getModifiedForm().get("partiesInvolved");
        if (existingParties != null && existingParties.size() > 0) {
            return;
        }

        JsonObject newParty = activity.getFormData().createNewParty();

        // Position 0 is the new party, because the array was empty just before createNewParty.
        activity.setPartyPosition(0);
        FormData.setPartyType(newParty, selectedTypeOption);

        activity.dispatchFormSave();
        showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    @Override
    protected int getResourceID() {
        return R.layout.party_list_fragment;
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.party_list_title));
    }

    /**
     * Runs from the base class and again from refresh, so it must rebuild the list from scratch
     * each time.
     */
    @Override
    protected void initView() {
        initComponents(getView());
        populateComponents();
    }

    private void populateComponents() {
        // Clearing first stops a refresh from stacking duplicate rows.
        container.removeAllViews();

        JsonArray allParties = (JsonArray) formData.get("partiesInvolved");

        // No parties yet: go straight to picking the type of a new party
        if (allParties == null || allParties.size() == 0) {
            // The listener is attached here because onResume may not have run yet; performClick
            // then opens the picker, or the dialog when offline.
            toolbarRightButton.setOnClickListener(toolbarClickListener);
            toolbarRightButton.performClick();
            return;
        }
        toolbarRightButton.setText(R.string.add_party);
        toolbarRightButton.setVisibility(View.VISIBLE);

        setTitle();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Row i is labelled with i + 1, so index 0 shows as party 1.
        for (int i = 0; i < allParties.size(); i++) {
            container.addView(getTextView(allParties, inflater, i));
        }
    }

    /**
     * Builds the numbered, clickable row, then lets the builder add the subtype line and icons
     * from the party's JSON.
     */
    private TextView getTextView(JsonArray allParties, LayoutInflater inflater, int i) {
        TextView textView = prepareTextView(inflater, i);
        JsonObject party = allParties.get(i).getAsJsonObject();
        return partyAddedBuilder.getTextView(textView, party);
    }

    private TextView prepareTextView(LayoutInflater inflater, int i) {
        TextView textView = (TextView) inflater.inflate(R.layout.white_text_row, container, false);
        textView.setText(getString(R.string.party_header_with_space, i + 1));
        // The 0-based index stored here is what onClick reads back to pick the party.
        textView.setTag(i);
        textView.setOnClickListener(this);
        return textView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the activity-owned button and points it at this fragment's add handler each time
        // the fragment resumes.
        toolbarRightButton.setVisibility(View.VISIBLE);
        toolbarRightButton.setOnClickListener(toolbarClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding and detaching the button keeps a paused fragment from handling its taps.
        toolbarRightButton.setVisibility(View.GONE);
        toolbarRightButton.setOnClickListener(null);
    }

    private void initComponents(View view) {
        CrashReportActivity activity = (CrashReportActivity) getActivity();
        toolbarRightButton = activity.getToolbarRightButton();
        formData = activity.getFormData().getModifiedForm();
        container = view.findViewById(R.id.container);
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
        } else {
            Object potentialIndex = view.getTag();
            // Views without an Integer tag are ignored.
            if (potentialIndex instanceof Integer) {
                openAppropriateFragment((int) potentialIndex);
            }
        }
    }

    /**
     * Selects the party, then opens details if it has a non-empty type; otherwise it opens the
     * picker with the index as an extra and the existing-party request code.
     */
    private void openAppropriateFragment(int partyIndex) {
        ((CrashReportActivity) getActivity()).setPartyPosition(partyIndex);

        JsonObject currentParty = ((CrashReportActivity) getActivity()).getFormData().getParty(partyIndex);
        if (currentParty.has("type") && !currentParty.get("type").getAsString().isEmpty()) {
            showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
        } else {
            Intent intent = new Intent(getActivity(), SelectPartyTypeActivity.class);
            intent.putExtra("party_type_options", (ArrayList<PartyTypeOption>) PartyTypeOptions.get());
            intent.putExtra("additional_arguments", partyIndex);
            startActivityForResult(intent, RequestCodes.SELECT_PARTY_TYPE_FOR_EXISTING_PARTY.getCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            JsonArray allParties = (JsonArray) formData.get("partiesInvolved");
            // A result with no data while there are still no parties leaves this screen; with
            // parties already present, nothing happens.
            if (data == null && (allParties == null || allParties.size() == 0)) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            } else if (data != null){
                CrashReportActivity activity = (CrashReportActivity) getActivity();
                int partyPosition = -1;
                if (requestCode == RequestCodes.SELECT_PARTY_TYPE_FOR_NEW_PARTY.getCode()) {
                    // The position is taken before createNewParty; for example, with two existing
                    // parties it is 2, or 0 when the array is absent.
                    partyPosition = allParties == null ? 0 : allParties.size();
                    activity.getFormData().createNewParty();
                } else if (requestCode == RequestCodes.SELECT_PARTY_TYPE_FOR_EXISTING_PARTY.getCode()) {
                    partyPosition = activity.getPartyPosition();
                }

                // Any other request code leaves -1, so nothing is saved or opened.
                if (partyPosition != -1) {
                    Utils.setPartyType(data, activity, partyPosition);
                    activity.dispatchFormSave();
                    showFragment(FragmentTag.PartyDetailsFragment, null, true, true);
                }
            }
        }
    }

    @Override
    public void refresh() {
        initView();
    }
}
