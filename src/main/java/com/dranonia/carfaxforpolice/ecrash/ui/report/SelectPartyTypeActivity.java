/*
 * Shows the party types passed in an intent extra and lets the user pick one, after dropping
 * hidden options. Picking an option that has sub-options opens another instance of this activity
 * for the children and forwards the caller's extras. Picking a leaf either returns it as the
 * result or, when should_create_new_report is set, creates a report on the server and opens
 * CrashReportActivity. An OK result from a nested picker is passed up and closes this one too, so
 * the whole chain unwinds back to the first caller. The agency state read when the instance is
 * constructed is sent with the create call and drives the NY non-motor check.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.carfaxforpolice.AlertDialogFragment;
import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.DividerItemDecoration;
import com.dranonia.carfaxforpolice.ecrash.pojo.CreateReport;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseActivity;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.ECrashService;
import com.dranonia.carfaxforpolice.network.PcaInterceptor;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

public class SelectPartyTypeActivity extends BaseActivity implements PartyOptionAdapter.OnItemClickListener {

    /**
     * Intent extra keys shared with callers such as TypeCaseNumberActivity, which use these
     * constants to fill the starting intent.
     */
    public final static String PARTY_TYPE_OPTIONS = "party_type_options";
    public final static String TOOLBAR_TEXT = "toolbar_text";
    public final static String SELECTED_PARTY_TYPE = "selected_party_type";
    public final static String ADDITIONAL_ARGUMENTS = "additional_arguments";
    private ArrayList<PartyTypeOption> options;
    private View loader;
    private String stateName;
    private State currentState;
    /**
     * Display names, not keys, of party types that may not be picked as the first party of a new
     * NY report. The list is filled in initView.
     */
    private List<String> nonMotorVehicles;
    public ECrashService eCrashService;

    {
        // Runs at construction, before initView. State.valueOf throws if the stored agency state
        // is not the name of a State constant.
        stateName = Settings.getInstance().getAgencyState();
        currentState = State.valueOf(stateName);
    }

    @Override
    protected void initView() {
        eCrashService = API.getECrashService();
        options = getIntent().getParcelableArrayListExtra(PARTY_TYPE_OPTIONS);
        // Filters the same list that is handed to the adapter, so click positions from the adapter
        // index the filtered list in onItemClick.
        filterOutHiddenOptions(options);
        // Must be filled before any click, because isNonMotorVehicle reads it.
        initNonMotorVehicles();
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        loader = findViewById(R.id.pbFooterLoading);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recylerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.line_divider)));
        PartyOptionAdapter adapter = new PartyOptionAdapter(this, this, options);
        recyclerView.setAdapter(adapter);
        String toolbarText = getIntent().getStringExtra(TOOLBAR_TEXT);
        // Falls back to the generic title when the caller gave none, as the top-level picker from
        // TypeCaseNumberActivity does.
        if (toolbarText == null) {
            title.setText(R.string.select_party_type);
        }
        else {
            title.setText(toolbarText);
        }
    }

    /**
     * Collects the hidden options first and removes them afterwards, because removing inside the
     * for-each loop would throw ConcurrentModificationException.
     */
    private void filterOutHiddenOptions(ArrayList<PartyTypeOption> options) {
        final List<PartyTypeOption> hiddenOptions = new ArrayList<>();
        for (final PartyTypeOption option : options) {
            if (option.isHidden()) {
                hiddenOptions.add(option);
            }
        }
        options.removeAll(hiddenOptions);
    }

    @Override
    public void onItemClick(int position) {
        PartyTypeOption selectedType = options.get(position);
        // A leaf finishes the selection. An option with children opens a nested picker, for
        // example a vehicle-type option whose sub-options list specific kinds.
        if (selectedType.getSubOptions().isEmpty()) {
            returnResult(selectedType);
        } else {
            selectSubOption(selectedType);
        }
    }

    private void initNonMotorVehicles() {
        // Matched against PartyTypeOption.getName(), so an option counts as non-motor only if its
        // resolved name equals one of these resource strings exactly.
        nonMotorVehicles = Arrays.asList(getResources().getString(R.string.pedestrian),
                getResources().getString(R.string.bicyclist),
                getResources().getString(R.string.in_line_skater),
                getResources().getString(R.string.other));
    }

    /**
     * starts subactivity
     *
     * @param partyOption option whose sub-options are shown
     */
    private void selectSubOption(PartyTypeOption partyOption) {
        Intent i = new Intent(this, SelectPartyTypeActivity.class);
        // Passes only the children, so the nested picker's list and positions are that subtree's.
        i.putExtra(PARTY_TYPE_OPTIONS, partyOption.getSubOptions());
        i.putExtra(TOOLBAR_TEXT, partyOption.getToolbarText());
        // Forwards the vehicle document, should_create_new_report, the case number and the
        // caller's additional arguments so a leaf in the nested picker acts as it would here.
        i.putExtra("VEHICLE_DOCUMENT_KEY", (VehicleDocument) getIntent()
            .getParcelableExtra("VEHICLE_DOCUMENT_KEY"));
        i.putExtra("should_create_new_report",
                getIntent().getBooleanExtra("should_create_new_report", false));
        i.putExtra("case_number", getIntent().getStringExtra("case_number"));
        i.putExtra(ADDITIONAL_ARGUMENTS, getIntent().getSerializableExtra(ADDITIONAL_ARGUMENTS));
        // The nested picker's OK result comes back through onActivityResult under this code.
        startActivityForResult(i, RequestCodes.SELECT_PARTY_SUB_TYPE.getCode());
    }

    /**
     * either creates a new report with the selected type or returns the selected type to calling activity
     * It's used when we don't have sub-options
     *
     * @param selectedType - user-selected option
     */
    private void returnResult(PartyTypeOption selectedType) {
        if (getIntent().getBooleanExtra("should_create_new_report", false)) {
            // Applies only when creating a new report, where the picked party would be the
            // report's first. The dialog shows and the list stays open, so the user can pick
            // another type.
            if (isPickedNonMotorPartyForNY(selectedType)) {
                showNonMotorFirstPartyError();
                return;
            }
            // The extra is absent when the case-number screen was skipped, so the body then
            // carries a null case number.
            String caseNumber = getIntent().getStringExtra("case_number");
            CreateReport body = new CreateReport();
            body.setCaseNumber(caseNumber);
            callCreateNewReport(body, selectedType);

        } else {
            addParty(selectedType);
        }
    }

    /**
     * Returns the choice to the caller together with the forwarded vehicle document and additional
     * arguments, then closes.
     */
    private void addParty(PartyTypeOption selectedType) {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_PARTY_TYPE, selectedType);
        intent.putExtra("VEHICLE_DOCUMENT_KEY", (VehicleDocument) getIntent().getParcelableExtra("VEHICLE_DOCUMENT_KEY"));
        intent.putExtra(ADDITIONAL_ARGUMENTS, getIntent().getSerializableExtra(ADDITIONAL_ARGUMENTS));
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean isPickedNonMotorPartyForNY(PartyTypeOption selectedType) {
        return currentState == State.NY && isNonMotorVehicle(selectedType);
    }

    private boolean isNonMotorVehicle(PartyTypeOption selectedType) {
        return nonMotorVehicles.contains(selectedType.getName());
    }

    private void showNonMotorFirstPartyError() {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                getResources().getString(R.string.party1_motor_vehicle_title),
                getResources().getString(R.string.party1_motor_vehicle_message)
        );
        alert.show(getFragmentManager(), "nonMotorFirstPartyError");
    }

    private void callCreateNewReport(CreateReport createReport, final PartyTypeOption selectedType) {

        // With no network, shows the dialog and returns before the loader appears or any request
        // is sent.
        if (!Utils.isNetworkAvailable(this)) {
            NoInternetDialog.getDialog().showDialog(this, false);
            return;
        }
        loader.setVisibility(View.VISIBLE);
        PcaInterceptor.Companion.setAddTimeZone(true);
        // The agency state name goes with the request alongside the JSON body built from the case
        // number.
        eCrashService.createNewReport(stateName, createReport.toJsonObj())
                .enqueue(new ErrorHandlingCallback<NewReport>(this, R.string.http_ecrash_error_message) {
                    @Override
                    public void success(Response<NewReport> response) {
                        // A response that arrives while paused is kept for onResume, so the
                        // report screen opens once the user is back.
                        if (!SelectPartyTypeActivity.this.isPaused()) {
                            loader.setVisibility(View.GONE);
                            startCrashReportActivity(response.body(), selectedType);
                        } else {
                            handleOnResume(() -> success(response));
                        }
                    }

					@Override
					public void failure(RetrofitError<NewReport> error) {
						// Hands the error to ErrorHandlingCallback's own failure handling, with an
						// action that closes this picker.
						super.failure(error, () -> {
							SelectPartyTypeActivity.this.finish();
						});

                        // Mirrors success: the loader is hidden and the error logged only while
                        // active, otherwise the same handling is replayed on resume.
                        if (!SelectPartyTypeActivity.this.isPaused()) {
                            loader.setVisibility(View.GONE);
                            LogUtil.LOGD("SelectPartyType", "CallCreateNewReport Failed", error.getT());
                        } else {
                            handleOnResume(() -> failure(error));
                        }
                    }
                });

    }

    private void startCrashReportActivity(NewReport crashReport, PartyTypeOption selectedType) {
        // Delegates directly.
        startCrashActivity(crashReport, selectedType);
    }

    private void startCrashActivity(NewReport crashReport, PartyTypeOption selectedType) {
        Intent intent = new Intent(this, CrashReportActivity.class);
        intent.putExtra("crash_report", crashReport);
        intent.putExtra(SELECTED_PARTY_TYPE, selectedType);
        startActivity(intent);
        // Finishing removes the picker, so back from the report does not return here. The OK
        // result closes a parent picker too when this one is nested.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from sub-type or text-input requests are acted on. A cancelled nested
        // picker leaves this one open so the user can choose again.
        if (isCorrectRequestCode(requestCode) && resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            // Passes the nested result data up unchanged. For example, with three picker levels, a
            // leaf's addParty intent reaches the first caller through each level in turn.
            setResult(resultCode, data);
            finish();
        }
    }

    private boolean isCorrectRequestCode(int requestCode) {
        return requestCode == RequestCodes.SELECT_PARTY_SUB_TYPE.getCode()
                || requestCode == RequestCodes.TEXT_INPUT_PARTY_TYPE.getCode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Makes the toolbar home button behave like the back button.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMainFragmentContainerId() {
        //No fragments here
        return 0;
    }

    @Override
    protected int getResourceId() {
        return R.layout.party_option;
    }
}
