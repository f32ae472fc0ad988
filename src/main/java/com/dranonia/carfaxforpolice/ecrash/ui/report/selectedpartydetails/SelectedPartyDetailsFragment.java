/*
 * Shows one party of a crash report as a list of tappable rows (vehicle, driver, insurance, then
 * one per passenger) and opens the matching form when a row is tapped. initView reads the party at
 * the activity's party position and takes its type from subType.key, or else from type. It then
 * asks the state-specific StatePartyType which rows to show and whether the toolbar "add
 * passenger" button appears. Each row's tag is a SelectedPartyDetailsOption that onClick switches
 * on, and the matching record is created in the form data before its form opens. onResume and
 * onPause use the toolbar button that initView stores, and refresh reruns initView.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.selectedpartydetails;

import android.app.Activity;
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
import com.dranonia.carfaxforpolice.ecrash.ui.report.passengerform.SelectedPassenger;
import com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details.SelectedPartyDetailsOption;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyType;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SelectedPartyDetailsFragment extends BaseFragment implements View.OnClickListener, Refreshable {

    private TextView toolbarRightTextButton;
    /**
     * Both fields are set once per fragment instance from the agency state in Settings, so a later
     * change to that setting only applies to a new instance.
     */
    private String stateName = Settings.getInstance().getAgencyState();
    private StatePartyType currentStateParty = StatePartyTypeFactory.createStatePartyType(stateName);
    private int partyPosition;
    private LinearLayout partyDetailsContainer;

    private JsonObject party;
    private String partyType;
    private String subType;

    /**
     * Row kinds stored in each row's SelectedPartyDetailsOption and matched in onClick; PASSENGER
     * rows also carry the zero-based passenger index.
     */
    private static final int VEHICLE = 1;
    private static final int DRIVER = 2;
    private static final int INSURANCE = 3;
    private static final int PASSENGER = 4;

    /**
     * Attached to the shared toolbar button in onResume and removed in onPause; with no network it
     * only shows the no-internet dialog and adds no passenger.
     */
    private View.OnClickListener toolbarClickListener = (view) -> {
        if (!Utils.isNetworkAvailable(getActivity())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
            return;
        }

        createNewPassenger();
    };

    /**
     * Asks the form data to create the passenger list for this party, then appends a fresh
     * passenger with empty nameAndAddress and license sections so the form has tabs to fill. It
     * opens the form at the new last index and saves the form.
     */
    private void createNewPassenger() {
        CrashReportActivity crashReportActivity = (CrashReportActivity) getActivity();
        crashReportActivity.getFormData().createPassenger(partyPosition);
        JsonArray passengers = crashReportActivity.getFormData().getPassenger(partyPosition);
        JsonObject passenger = new JsonObject();
        // always show empty tabs to fill out
        if (!passenger.has("nameAndAddress")) {
            passenger.add("nameAndAddress", new JsonObject());
        }
        if (!passenger.has("license")) {
            passenger.add("license", new JsonObject());
        }
        // The id is one-based: with two passengers already in the array, the new one gets id 3 and
        // the form opens at index 2.
        passenger.addProperty("id", passengers.size() + 1);
        passenger.addProperty("type", "Passenger");

        passengers.add(passenger);
        showFragment(FragmentTag.PassengerFormFragment, new SelectedPassenger(passengers.size() - 1), true, true);
        crashReportActivity.dispatchFormSave();
    }

    public static SelectedPartyDetailsFragment newInstance() {
        return new SelectedPartyDetailsFragment();
    }

    @Override
    protected int getResourceID() {
        return R.layout.party_details_fragment;
    }

    @Override
    protected void initView() {
        // These casts require the host to be CrashReportActivity. The position decides which party
        // is read and which number the title shows.
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        party = ((CrashReportActivity) getActivity()).getFormData().getParty(partyPosition);
        toolbarRightTextButton = ((CrashReportActivity) getActivity()).getToolbarRightButton();
        // With no party at this position, leave the screen. The toolbar and rows stay untouched;
        // the button is already known, because onResume and onPause use it.
        if (party == null) {
            getFragmentManager().popBackStack();
            return;
        }

        // A missing or non-string type is ignored, so partyType keeps its earlier value: null on
        // the first run, the previous value on a refresh.
        try {
            partyType = party.get("type").getAsString();
        } catch(Exception e) {
        }

        // A missing or malformed subType clears it, so the type decides again. It is read from
        // subType.key.
        try {
            subType = party.get("subType").getAsJsonObject().get("key").getAsString();
        } catch(Exception e) {
            subType = null;
        }

        // The button is shown only for party types whose state rules allow passengers.
        if (checkIfPassengersShouldAppear()) {
            toolbarRightTextButton.setVisibility(View.VISIBLE);
            toolbarRightTextButton.setText(R.string.add_passenger);
        } else {
            toolbarRightTextButton.setVisibility(View.GONE);
        }

        setTitle();

        partyDetailsContainer = getView().findViewById(R.id.party_details_container);

        initPartyDetails();
    }

    /**
     * Clears the container first so a refresh rebuilds the rows instead of adding duplicates. Rows
     * always come in the order vehicle, driver, insurance, passengers.
     */
    private void initPartyDetails() {
        partyDetailsContainer.removeAllViews();

        if (checkIfVehicleTabShouldAppear()) {
            partyDetailsContainer.addView(
                createRow(R.string.vehicle_header, new SelectedPartyDetailsOption(VEHICLE))
            );
        }

        if (checkIfDriverTabShouldAppear()) {
            partyDetailsContainer.addView(
                createRow(R.string.driver_header, new SelectedPartyDetailsOption(DRIVER))
            );
        }

        if (checkIfInsuranceTabShouldAppear()) {
            partyDetailsContainer.addView(
                createRow(R.string.insurance_header, new SelectedPartyDetailsOption(INSURANCE))
            );
        }

        // With no passengers array, no passenger rows are added. Otherwise every element gets a
        // row, whatever shouldPassengersAppear says, labelled one-based: index 0 shows as
        // passenger 1.
        JsonArray passengers = party.get("passengers") == null ? null : party.get("passengers").getAsJsonArray();
        if (passengers == null) return;

        for (int i = 0; i < passengers.size(); i++) {
            partyDetailsContainer.addView(
                createRow(
                    getString(R.string.passenger_header, i + 1),
                    new SelectedPartyDetailsOption(PASSENGER, i)
                )
            );
        }
    }

    /**
     * A party with a subType key is judged by that key, not by its type, in all four checks below.
     */
    private String getType() {
        return subType != null ? subType : partyType;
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

    private View createRow(int labelId, SelectedPartyDetailsOption data) {
        return createRow(getString(labelId), data);
    }

    /**
     * Inflated against the container with attachToRoot false, so it takes the container's layout
     * params but is added by the caller. The tag carries the option that onClick reads, and this
     * fragment handles the click.
     */
    private View createRow(String label, SelectedPartyDetailsOption data) {
        TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.white_text_row, partyDetailsContainer, false);
        row.setText(label);
        row.setTag(data);
        row.setOnClickListener(this);
        return row;
    }

    /**
     * Party numbers in the title are one-based: position 0 shows as party 1.
     */
    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.party_header, partyPosition + 1));
    }
    /**
     * Shows the button again when passengers are allowed but never hides it here; hiding is left
     * to onPause and initView.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (checkIfPassengersShouldAppear()) {
            toolbarRightTextButton.setVisibility(View.VISIBLE);
        }
        toolbarRightTextButton.setOnClickListener(toolbarClickListener);
    }

    /**
     * Hides and detaches the shared toolbar button so that other screens using the toolbar do not
     * run this fragment's add-passenger action.
     */
    @Override
    public void onPause() {
        super.onPause();
        toolbarRightTextButton.setVisibility(View.GONE);
        toolbarRightTextButton.setOnClickListener(null);
    }

    /**
     * Views without an option tag are ignored. Vehicle, driver and insurance rows first ask the
     * form data to create that record for this party, then open their form with no params.
     */
    @Override
    public void onClick(View v) {
        SelectedPartyDetailsOption data = (SelectedPartyDetailsOption) v.getTag();
        if (data == null) return;
        CrashReportActivity activity = ((CrashReportActivity) getActivity());
        switch (data.getType()) {
            case VEHICLE:
                activity.getFormData().createVehicle(partyPosition);
                showFragment(FragmentTag.VehicleFormFragment, null, true, true);
                break;
            case DRIVER:
                activity.getFormData().createDriver(partyPosition);

                showFragment(FragmentTag.DriverFormFragment, null, true, true);
                break;
            case PASSENGER:
                handlePassengerClick(data.getIndex(), activity);
                break;
            case INSURANCE:
                activity.getFormData().createInsurance(partyPosition);
                showFragment(FragmentTag.InsuranceFormFragment, null, true, true);
                break;
        }
    }

    /**
     * Fills in only what the stored passenger lacks: empty sections, id i + 1 and type
     * "Passenger". It saves the form, then opens the form for index i.
     */
    private void handlePassengerClick(int i, CrashReportActivity activity) {
        JsonArray passengers = activity.getFormData().getPassenger(partyPosition);
        JsonObject passenger = passengers.get(i).getAsJsonObject();
        // always show empty tabs to fill out
        if (!passenger.has("nameAndAddress")) {
            passenger.add("nameAndAddress", new JsonObject());
        }
        if (!passenger.has("license")) {
            passenger.add("license", new JsonObject());
        }
        if (!passenger.has("id")) {
            passenger.addProperty("id", i + 1);
        }
        if (!passenger.has("type")) {
            passenger.addProperty("type", "Passenger");
        }

        activity.dispatchFormSave();
        SelectedPassenger selectedPassenger = new SelectedPassenger(i);
        showFragment(FragmentTag.PassengerFormFragment, selectedPassenger, true, true);
    }

    /**
     * Acts only on the two create-party request codes with RESULT_OK and an intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!(requestCode == RequestCodes.CREATE_PARTY_WITH_QUICK_VIN_INFO.getCode() || requestCode == RequestCodes.CREATE_PARTY_WITH_SCANNED_INFO.getCode())) return;

        if (resultCode != Activity.RESULT_OK) return;

        if (intent == null) return;

        CrashReportActivity activity = ((CrashReportActivity) getActivity());
        // The new party's index is the party count read before createNewParty. For example, with 3
        // parties the new one is index 3, so this read must come first.
        int newPartyPosition = ((JsonArray) activity.getFormData().getModifiedForm().get("partiesInvolved")).size();
        activity.getFormData().createNewParty();
        Utils.setPartyType(intent, activity, newPartyPosition);

        VehicleDocument vehicleDocument = intent.getParcelableExtra("VEHICLE_DOCUMENT_KEY");
        activity.createNewVehicleWithDocument(vehicleDocument);
    }

    /**
     * Rereads the party and rebuilds all rows; if the party is gone, initView leaves the screen.
     */
    @Override
    public void refresh() {
        initView();
    }

    @Override
    protected String getFragmentTag() {
        return "party_details";
    }
}
