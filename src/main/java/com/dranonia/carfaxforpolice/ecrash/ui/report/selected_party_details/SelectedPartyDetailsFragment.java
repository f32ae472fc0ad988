/*
 * Shows one party of a crash report as a list of tappable rows (vehicle, driver, insurance, and
 * one per passenger) and opens the matching form when a row is tapped. The party's position and
 * JSON come from the hosting CrashReportActivity's form data. The party's type, or its subtype key
 * when present, goes to a StatePartyType built for the agency's state. That object decides which
 * rows appear, whether the add-passenger toolbar button shows, and whether the party is blocked.
 * initView builds the screen and refresh reruns it; the toolbar button belongs to the activity, so
 * onResume wires it and onPause hides and unwires it.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.SelectedPassenger;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyType;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SelectedPartyDetailsFragment extends BaseFragment implements View.OnClickListener, Refreshable {
    /**
     * Row kinds stored in each row's SelectedPartyDetailsOption tag; onClick switches on them.
     */
    private static final int VEHICLE = 1;
    private static final int DRIVER = 2;
    private static final int INSURANCE = 3;
    private static final int PASSENGER = 4;
    private JsonObject party;
    private int partyPosition;
    private String partyType;
    private String subType;
    private LinearLayout partyDetailsContainer;
    private TextView toolbarRightTextButton;
    private String stateName;
    /**
     * stateName is assigned as a side effect of field initialization, so the state rules are fixed
     * when the fragment is constructed, and a later change to the agency setting does not reach
     * this instance.
     */
    private StatePartyType currentStateParty = StatePartyTypeFactory.createStatePartyType(stateName = Settings.getInstance().getAgencyState());

    /**
     * Tapping add-passenger with no network only shows the dialog with shouldFinish false, so the
     * activity stays open and nothing is created.
     */
    private View.OnClickListener toolbarClickListener = view -> {
        if (!Utils.isNetworkAvailable(getActivity())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
        } else {
            createNewPassenger();
        }
    };

    /**
     * Appends a blank passenger to this party, opens its form, then saves. For example, with two
     * existing passengers the new one gets id 3 and is opened at index 2.
     */
    private void createNewPassenger() {
        CrashReportActivity crashReportActivity = (CrashReportActivity) getActivity();

        // Called before getPassenger so that the party has a passengers array to read and append
        // to.
        crashReportActivity.getFormData().createPassenger(partyPosition);

        JsonArray passengers = crashReportActivity.getFormData().getPassenger(partyPosition);

        JsonObject newPassenger = new JsonObject();

        if (!newPassenger.has("nameAndAddress")) {
            newPassenger.add("nameAndAddress", new JsonObject());
        }
        if (!newPassenger.has("license")) {
            newPassenger.add("license", new JsonObject());
        }

        // The id is read before the add, so it is the one-based position of the new entry.
        newPassenger.addProperty("id", passengers.size() + 1);
        newPassenger.addProperty("type", "Passenger");
        passengers.add(newPassenger);
        // After the add, size minus one is the new passenger's zero-based index, which is what
        // SelectedPassenger carries.
        showFragment(FragmentTag.PassengerFormFragment, new SelectedPassenger(passengers.size() - 1), true, true);
        crashReportActivity.dispatchFormSave();
    }

    public static SelectedPartyDetailsFragment newInstance() {
        return new SelectedPartyDetailsFragment();
    }

    @Override
    protected void initView() {
        // If the party at this position no longer exists, the fragment leaves and nothing below
        // runs, so the container is not set. The toolbar button is, for onResume and onPause.
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        party = ((CrashReportActivity) getActivity()).getFormData().getParty(partyPosition);
        toolbarRightTextButton = ((CrashReportActivity) getActivity()).getToolbarRightButton();
        if (party == null) {
            // Leaves the screen for a party that is gone; the return skips everything that reads
            // party.
            getFragmentManager().popBackStack();
            return;
        }

        // A missing or non-string type leaves the field as it was: null on the first run, the
        // previous value on refresh. A missing or malformed subType clears it, so the type decides
        // again.
        try {
            partyType = party.get("type").getAsString();
        } catch (Exception e) {
        }
        try {
            subType = party.get("subType").getAsJsonObject().get("key").getAsString();
        } catch (Exception e) {
            subType = null;
        }

        // Must follow the type parsing above, because the visibility decision reads getType().
        if (checkIfPassengersShouldAppear()) {
            toolbarRightTextButton.setVisibility(View.VISIBLE);
            toolbarRightTextButton.setText(R.string.add_passenger);
        } else {
            toolbarRightTextButton.setVisibility(View.GONE);
        }

        setTitle();
        // getView() is only non-null once the view exists, so initView relies on being called
        // after the layout is inflated.
        partyDetailsContainer = getView().findViewById(R.id.party_details_container);
        initPartyDetails();
        // Runs after the rows are built, so the blocking dialog appears over the finished list.
        if (checkIfPartyShouldBeBlocked()) {
            showBlockedPartyInfo();
        }
    }

    /**
     * The message names the party's kind. When a subtype exists, the key comes from the subtype
     * options; otherwise it comes from the party-type options. Both lookups use getType(), which
     * returns the subtype when it is set, so the key always matches the table being searched. The
     * dialog cannot be cancelled, and OK pops the back stack, so the user cannot stay on a blocked
     * party.
     */
    private void showBlockedPartyInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage(getString(
                R.string.party_blocked_info,
                subType != null
                        ? currentStateParty.getSubtypeOptionByKey(getType()).getName()
                        : currentStateParty.getPartyTypeOptionByKey(getType()).getName())
        );
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialogInterface, i) -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
        alertDialog.show();
    }

    private void initPartyDetails() {
        // Clearing first lets refresh rebuild the rows without duplicating them.
        partyDetailsContainer.removeAllViews();

        if (checkIfVehicleTabShouldAppear()) {
            partyDetailsContainer.addView(createRow(R.string.vehicle_header, new SelectedPartyDetailsOption(VEHICLE)));
        }
        if (checkIfDriverTabShouldAppear()) {
            partyDetailsContainer.addView(createRow(R.string.driver_header, new SelectedPartyDetailsOption(DRIVER)));
        }
        if (checkIfInsuranceTabShouldAppear()) {
            partyDetailsContainer.addView(createRow(R.string.insurance_header, new SelectedPartyDetailsOption(INSURANCE)));
        }

        // With no passengers key there are no passenger rows. Labels are one-based (index 0 is
        // formatted with 1), while the tag keeps the zero-based index used to look up the array.
        JsonArray passengers = (JsonArray) party.get("passengers");
        if (passengers != null) {
            for (int i = 0; i < passengers.size(); i++) {
                partyDetailsContainer.addView(createRow(getString(R.string.passenger_header, i + 1), new SelectedPartyDetailsOption(PASSENGER, i)));
            }
        }
    }

    private String getType() {
        // A subtype, when present, overrides the party type for every rule check below.
        return subType != null ? subType : partyType;
    }

    private boolean checkIfPartyShouldBeBlocked() {
        return currentStateParty.shouldPartyBeBlocked(getType());
    }

    private boolean checkIfDriverTabShouldAppear() {
        return currentStateParty.shouldDriverTabAppear(getType());
    }

    private boolean checkIfVehicleTabShouldAppear() {
        return currentStateParty.shouldVehicleTabAppear(getType());
    }

    private boolean checkIfInsuranceTabShouldAppear() {
        return currentStateParty.shouldInsuranceTabAppear(getType());
    }

    private boolean checkIfPassengersShouldAppear() {
        return currentStateParty.shouldPassengersAppear(getType());
    }

    private View createRow(int text, SelectedPartyDetailsOption selectedPartyDetailsOption) {
        return createRow(getString(text), selectedPartyDetailsOption);
    }

    /**
     * Inflated with attach false so the caller adds it. The tag carries the row's kind and index
     * to onClick, and this fragment handles every row's click.
     */
    private View createRow(String text, SelectedPartyDetailsOption selectedPartyDetailsOption) {
        TextView headerView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.white_text_row, partyDetailsContainer, false);
        headerView.setText(text);
        headerView.setTag(selectedPartyDetailsOption);
        headerView.setOnClickListener(this);

        return headerView;
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.party_header, partyPosition + 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only restores visibility that onPause removed. Hiding for types without passengers is
        // left to initView, which also set the button text.
        if (checkIfPassengersShouldAppear()) {
            toolbarRightTextButton.setVisibility(View.VISIBLE);
        }
        toolbarRightTextButton.setOnClickListener(toolbarClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The toolbar button is shared with other screens, so it is hidden and its listener is
        // cleared to stop them from adding passengers to this party.
        toolbarRightTextButton.setVisibility(View.GONE);
        toolbarRightTextButton.setOnClickListener(null);
    }

    @Override
    protected String getFragmentTag() {
        return "party_details";
    }

    @Override
    public void onClick(View view) {
        SelectedPartyDetailsOption selectedPartyDetailsOption = (SelectedPartyDetailsOption) view.getTag();
        // Only rows made by createRow carry a tag, so any other view is ignored.
        if (selectedPartyDetailsOption == null) return;

        CrashReportActivity activity = (CrashReportActivity) getActivity();

        switch (selectedPartyDetailsOption.getType()) {
            case VEHICLE:
                // The vehicle, driver and insurance forms receive no argument, so the section is
                // created in the activity's form data for this party before the form opens.
                activity.getFormData().createVehicle(partyPosition);

                showFragment(FragmentTag.VehicleFormFragment, null, true, true);
                break;
            case DRIVER:
                activity.getFormData().createDriver(partyPosition);

                showFragment(FragmentTag.DriverFormFragment, null, true, true);
                break;
            case INSURANCE:
                activity.getFormData().createInsurance(partyPosition);

                showFragment(FragmentTag.InsuranceFormFragment, null, true, true);
                break;
            case PASSENGER:
                handlePassengerClick(selectedPartyDetailsOption.getIndex(), activity);
                break;
            default:
                break;
        }
    }

    /**
     * Fills any missing fields on an existing passenger and saves before opening its form. The
     * default id is the index plus one.
     */
    private void handlePassengerClick(int index, CrashReportActivity activity) {
        JsonArray passengers = activity.getFormData().getPassenger(partyPosition);
        // The index comes from the row tag, which was built from this same array in
        // initPartyDetails.
        JsonObject passenger = (JsonObject) passengers.get(index);

        if (!passenger.has("nameAndAddress")) {
            passenger.add("nameAndAddress", new JsonObject());
        }
        if (!passenger.has("license")) {
            passenger.add("license", new JsonObject());
        }
        if (!passenger.has("id")) {
            passenger.addProperty("id", index + 1);
        }
        if (!passenger.has("type")) {
            passenger.addProperty("type", "Passenger");
        }
        // Saves before the form opens so that the filled-in defaults are stored even if the form
        // changes nothing.
        activity.dispatchFormSave();

        SelectedPassenger selectedPassengerModel = new SelectedPassenger(index);
        showFragment(FragmentTag.PassengerFormFragment, selectedPassengerModel, true, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.CREATE_PARTY_WITH_QUICK_VIN_INFO.getCode()
                || requestCode == RequestCodes.CREATE_PARTY_WITH_SCANNED_INFO.getCode()) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                CrashReportActivity activity = (CrashReportActivity) getActivity();
                // The party count is read before createNewParty so that setPartyType is given the
                // new party's index. For example, with 3 parties the new one is at index 3.
                int oldPartiesLength = ((JsonArray) activity.getFormData().getModifiedForm().get("partiesInvolved")).size();
                activity.getFormData().createNewParty();
                Utils.setPartyType(data, activity, oldPartiesLength);
                activity.createNewVehicleWithDocument(data.getParcelableExtra("VEHICLE_DOCUMENT_KEY"));
                return;
            }
        }
    }

    @Override
    public void refresh() {
        // Rerunning initView rereads the party position and JSON, so the screen follows changes
        // made by other forms.
        initView();
    }

    @Override
    protected int getResourceID() {
        return R.layout.party_details_fragment;
    }
}
