/*
 * Hosts the crash-report editing screens. On first start it loads the report's form data from the
 * server and then shows the party list, and it exposes the shared FormData through getFormData.
 * Static text and checkbox watchers, fetched through the static getters, lead to
 * handleAfterUniversalTextChange, which asks the current Saveable fragment to save and then
 * schedules saveForm one delay later. Back navigation, pause and resume flush or cancel that
 * pending save, and a 409 from a save opens a dialog that either reloads the data into the current
 * Refreshable fragment or closes the screen. Scanner and quick-VIN results go into driver,
 * passenger or vehicle forms, depending on the party at partyPosition and the state's party-type
 * rules.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.DefaultPassengerFormFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.SelectedPassenger;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.vehicle.DefaultVehicleFormFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list.PartiesAddedArguments;
import com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list.ReportOptionCode;
import com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details.SelectedPartyDetailsFragment;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseActivity;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.BaseDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.CountriesDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NcicColorDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaMakeDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaModelDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.StateSpecificOptionsStorage;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyType;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData;
import com.dranonia.carfaxforpolice.utils.ExtendedDataHolder;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.WebScannerActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

public class CrashReportActivity extends BaseActivity {

    /**
     * Delay in milliseconds between the last edit and the server save, restarted by each edit:
     * edits at 0, 400 and 900 ms produce a single save at about 1900 ms.
     */
    private static final int SAVE_TIME_DELAY = 1000;
    /**
     * Kept in a static field so fragments can fetch it with getAutoSaveTextWatcher; it is set by
     * initView, is not set when initView returns early for lack of network, and is reset to null
     * in onDestroy.
     */
    private static TextWatcher AUTO_SAVE_TEXT_WATCHER;
    /**
     * Checkbox counterpart of AUTO_SAVE_TEXT_WATCHER, with the same setting and clearing points.
     */
    private static CompoundButton.OnCheckedChangeListener AUTO_SAVE_CHECKBOX_WATCHER;
    /**
     * Built when the activity is constructed, from the agency state in Settings; it decides which
     * driver, vehicle and passenger forms a party type has.
     */
    private StatePartyType stateParty = StatePartyTypeFactory.createStatePartyType(Settings.getInstance().getAgencyState());
    private Toolbar toolbar;
    private TextView mTitle;
    private TextView toolbarRightButton;
    /**
     * Type key of the party at partyPosition, recomputed on each onActivityResult; null means no
     * party there, and then every form is treated as available.
     */
    private String partyType;
    private FormData formData;
    /**
     * Index of the party that scans, quick-VIN results and new passengers are written to; kept
     * across recreation through onSaveInstanceState.
     */
    private int partyPosition;
    /**
     * Created in initView; stays null when initView returns early for lack of network, which turns
     * dispatchFormSave into a no-op and makes onPause skip cancelling.
     */
    private Handler formSaveHandler;
    /**
     * Starts true, so no change reaches the server until disableAutoSave(false) is called;
     * refreshFormData turns it on during a refresh and leaves it false afterwards.
     */
    private boolean disableAutoSave = true;

    /**
     * One shared instance, so that removeCallbacks in dispatchFormSave and onPause can cancel
     * exactly the save that was queued.
     */
    private final Runnable formSaveRunnable = new Runnable() {
        @Override
        public void run() {
            saveForm();
        }
    };

    public static TextWatcher getAutoSaveTextWatcher() {
        return AUTO_SAVE_TEXT_WATCHER;
    }

    public static CompoundButton.OnCheckedChangeListener getAutoSaveCheckboxWatcher() {
        return AUTO_SAVE_CHECKBOX_WATCHER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // popBackStack only queues the pop, so this is still the fragment that was shown
                // when back was pressed.
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());
                // With fragments on the back stack, back goes up one level and sends pending edits
                // at once instead of waiting for the delay.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    fragment.setTitle();
                    fragment.hideKeyboard();
                    saveForm();
                } else {
                    // Edits still waiting for the delayed save are sent before the report is left.
                    saveForm();
                    // The callback is disabled before re-dispatching so the default handling can
                    // finish the screen; left enabled, onBackPressed would call this same method
                    // again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        initView(savedInstanceState);
    }

    /**
     * On a fresh start without network it shows the no-internet dialog and returns before anything
     * else, so no dictionaries are loaded, no handler exists and no watchers are installed.
     */
    protected void initView(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        mTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarRightButton = toolbar.findViewById(R.id.rightText);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation, formData and partyPosition come from the Bundle written in
        // onSaveInstanceState, and no load request is sent.
        if (savedInstanceState != null) {
            formData = savedInstanceState.getParcelable("form_data");
            partyPosition = savedInstanceState.getInt("party_position");
        } else {
            if (!Utils.isNetworkAvailable(this)) {
                NoInternetDialog noInternetDialog = NoInternetDialog.getDialog();
                noInternetDialog.showDialog(this, true);
                return;
            }
            showLoading(true);
            // The "crash_report" extra must be present on a fresh start; its report id chooses the
            // form data that createFormData fetches, and the callback shows the party list when
            // the data arrives.
            NewReport report = getIntent().getParcelableExtra("crash_report");
            formData = FormData.createFormData(this, report.getReportId(), createFormDataCallback());
        }
        // The forms' server lists start loading with the report; the forms' Retry repeats a failed load.
        for (BaseDictionary<?> dictionary : Arrays.asList(CountriesDictionary.getInstance(), NcicColorDictionary.getInstance(),
                NhtsaMakeDictionary.getInstance(), NhtsaModelDictionary.getInstance())) {
            // Only dictionaries that are still empty are requested, so data already filled in is
            // not fetched again when the activity is recreated.
            if (dictionary.isEmpty()) DictionaryLoader.loadDictionary(this, dictionary);
        }
        // The state-specific options are fetched only while the storage holds none.
        if (StateSpecificOptionsStorage.INSTANCE.getOptions() == null) StateSpecificOptionsStorage.INSTANCE.fetchOptionsFromBackend();

        formSaveHandler = new Handler();

        // Both watchers lead to handleAfterUniversalTextChange; the text watcher reacts only after
        // a change has been applied to the text.
        setAutoSave(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handleAfterUniversalTextChange();
            }
        }, (buttonView, isChecked) -> {
            handleAfterUniversalTextChange();
        });
    }

    /**
     * Callback for the initial load started in initView.
     */
    private FormData.FormDataCallback createFormDataCallback() {
        return new FormData.FormDataCallback() {
            @Override
            public void success(Response response) {
                // A result that arrives while paused is kept for onResume, so the loading
                // indicator goes and the party list is added once the user is back.
                if (isPaused()) {
                    handleOnResume(() -> success(response));
                    return;
                }

                showLoading(false);
                // A missing "is_edit_report" extra counts as false, which opens the party list in
                // NEW mode.
                showPartyListScreen(getIntent().getBooleanExtra("is_edit_report", false));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isPaused()) {
                    handleOnResume(() -> failure(error));
                    return;
                }

                showLoading(false);

                // On failure only a toast is shown and no fragment is added, so the screen stays
                // without a party list.
                Toast.makeText(CrashReportActivity.this, R.string.report_failed, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in initView.
        outState.putParcelable("form_data", formData);
        outState.putInt("party_position", partyPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause drops any queued save, so an unsaved modification is queued again here and sent
        // one delay after resuming.
        if (formData != null && formData.isModified()) {
            dispatchFormSave();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (formSaveHandler != null) {
            // Cancels the queued save so nothing is sent while paused; the null check covers an
            // initView that returned early.
            formSaveHandler.removeCallbacks(formSaveRunnable);
        }
    }

    /**
     * Passing true makes handleAfterUniversalTextChange ignore every watched change until it is
     * set back to false.
     */
    public void disableAutoSave(boolean disable){
        disableAutoSave = disable;
    }

    private static void setAutoSave(TextWatcher watcher, CompoundButton.OnCheckedChangeListener listener) {
        AUTO_SAVE_TEXT_WATCHER = watcher;
        AUTO_SAVE_CHECKBOX_WATCHER = listener;
    }

    /**
     * Runs on every change to a watched text field or checkbox.
     */
    private void handleAfterUniversalTextChange() {
        if (disableAutoSave) {
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());
        // The current fragment, if Saveable, saves before the modification check, which is posted
        // to run after it.
        if (currentFragment != null && currentFragment instanceof Saveable) {
            ((Saveable) currentFragment).save();
        }

        // The check goes through the main thread's message queue, so it runs after the current
        // change event has finished; only a modified form restarts the save delay.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (formData != null && formData.isModified()) {
                    dispatchFormSave();
                }
            }
        });
    }

    /**
     * Debounce: the queued save is removed before a new one is posted, so a burst of edits sends
     * one save SAVE_TIME_DELAY after the last of them; without the removal each edit would send
     * its own save.
     */
    public void dispatchFormSave() {
        if (formSaveHandler == null) {
            return;
        }

        formSaveHandler.removeCallbacks(formSaveRunnable);
        formSaveHandler.postDelayed(formSaveRunnable, SAVE_TIME_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static watchers so they no longer lead into this destroyed activity.
        setAutoSave(null, null);
    }

    private void showPartyListScreen(boolean isEditReport) {
        ReportOptionCode optionCode = isEditReport ? ReportOptionCode.EDIT : ReportOptionCode.NEW;
        PartyTypeOption selectedOption = getIntent().getParcelableExtra("selected_party_type");
        // The selected party type from the intent is passed to the party list unchanged, along
        // with the NEW or EDIT code.
        PartiesAddedArguments arguments = new PartiesAddedArguments(optionCode, selectedOption);
        addFragment(FragmentTag.PartyListFragment, arguments);
    }

    public void setToolBarTitle(String name) {
        mTitle.setText(name);
        invalidateOptionsMenu();
    }

    @Override
    protected int getMainFragmentContainerId() {
        return R.id.container;
    }

    @Override
    protected int getResourceId() {
        return R.layout.crash_report;
    }

    @Override
    protected void initView() {}

    private void addFragment(FragmentTag tag, Parcelable parcelable) {
        showFragment(tag, parcelable, false, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The Up arrow goes through the same back dispatcher, so it pops or saves and
                // leaves exactly like the back key.
                getOnBackPressedDispatcher().onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends formData at once when it is modified and sends nothing otherwise. Without network it
     * shows the dialog and returns without sending. Success needs no action, and of the failures
     * only a 409 is handled; all others are ignored.
     */
    private void saveForm() {
        if (formData != null && formData.isModified()) {

            if (!Utils.isNetworkAvailable(this)) {
                NoInternetDialog noInternetDialog = NoInternetDialog.getDialog();
                noInternetDialog.showDialog(this, false);
                return;
            }

            formData.saveFormData(this, new FormData.FormDataCallback() {
                @Override
                public void success(Response response) {

                }

                @Override
                public void failure(RetrofitError error) {
                    if (error.getResponse().code() == 409) {
                        handleConflictError(error);
                    }
                }
            });
        }
    }

    private void handleConflictError(RetrofitError error) {
        String message = getResources().getString(R.string.form_conflict_message);
        try {
            // The error body is parsed as a JSON object, and its "errorMessage" string replaces
            // the default text; a missing body, non-JSON text or a missing field throws and leaves
            // the default in place.
            JsonObject object = JsonParser.parseString(error.getResponse().errorBody().string()).getAsJsonObject();
            message = object.get("errorMessage").getAsString();
        } catch (Exception ex){ /* if there is no message - show default message*/}

        showConflictDialog(message);
    }

    private void showConflictDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled, so the user must choose refresh, which reloads from the
        // server, or return, which finishes this activity.
        builder.setMessage(message)
                .setTitle(R.string.form_conflict_title)
                .setCancelable(false)
                .setPositiveButton(R.string.refresh,
                        (dialog, id) -> refreshFormData())
                .setNegativeButton(R.string.return_to_dashboard,
                        (DialogInterface dialog, int id) -> finish());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshFormData() {
        // Without network the refresh is abandoned after the dialog, and the conflicting data
        // stays as it is.
        if (!Utils.isNetworkAvailable(this)) {
            NoInternetDialog noInternetDialog = NoInternetDialog.getDialog();
            noInternetDialog.showDialog(this, false);
            return;
        }
        showLoading(true);

        // Loads with the flag set to true; on success the current fragment, if Refreshable,
        // redraws from the new data.
        formData.loadFormData(this, new FormData.FormDataCallback() {
            @Override
            public void success(Response response) {
                showLoading(false);
                // Auto-save is off while the fragment redraws, so filling its fields, which fires
                // the watchers, queues no save; afterwards it is left on, whatever its earlier
                // value.
                disableAutoSave = true;
                refreshCurrentFragment();
                disableAutoSave = false;
            }

            @Override
            public void failure(RetrofitError error) {
                showLoading(false);
                Utils.displayToastByText(CrashReportActivity.this, getResources().getString(R.string.unable_to_refresh), Toast.LENGTH_SHORT);
            }
        }, true);
    }

    private void refreshCurrentFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());
        if (currentFragment != null && currentFragment instanceof Refreshable) {
            ((Refreshable) currentFragment).refresh();
        }
    }

    public FormData getFormData() {
        return formData;
    }

    @Override
    public void showLoading(boolean isLoading) {
        // GONE rather than INVISIBLE, so the indicator takes no space while it is hidden.
        int visibility = isLoading ? View.VISIBLE : View.GONE;
        findViewById(R.id.pbFooterLoading).setVisibility(visibility);
    }

    public void onScanClicked(View view) {
        // The scanner result returns to onActivityResult under SCANNER_REQUEST_CODE.
        startActivityForResult(new Intent(this, WebScannerActivity.class), RequestCodes.SCANNER_REQUEST_CODE.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored, whatever its request or result code.
        if (data == null) {
            return;
        }

        // partyType is read from subType.key, and if that path is missing or not an object, the
        // thrown exception falls back to the plain "type" field; this runs for every request code,
        // not only for scans.
        JsonObject party = getFormData().getParty(partyPosition);
        try {
            partyType = party != null ? party.get("subType").getAsJsonObject().get("key").getAsString() : null;
        } catch (Exception ex) {
            partyType = party != null ? party.get("type").getAsString() : null;
        }
        // Only scanner results are handled further; any other request code only updates partyType.
        if (requestCode == RequestCodes.SCANNER_REQUEST_CODE.getCode()) {
            try {
                Parcelable parcelable = data.getParcelableExtra("SCANNER_PARSED_DOCUMENT_KEY");
                if (parcelable instanceof DriverLicense) {
                    // A null partyType means no party is found at partyPosition, so the driver
                    // form is treated as available.
                    boolean isDriverFormAvailable = partyType == null || stateParty.shouldDriverTabAppear(partyType);
                    if (!isDriverFormAvailable) {
                        showDetailsUnavailableMessage(R.string.party_without_driver_details_message);
                    } else {
                        handleDriverLicense((DriverLicense) parcelable);
                    }
                } else if (parcelable instanceof VehicleDocument) {
                    boolean isVehicleFormAvailable = partyType == null || stateParty.shouldVehicleTabAppear(partyType);
                    if (!isVehicleFormAvailable) {
                        showDetailsUnavailableMessage(R.string.party_without_vehicle_details_message);
                    } else {
                        handleVehicle((VehicleDocument) parcelable);
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the scan is logged, and the result is dropped.
                Log.e(CrashReportActivity.class.getSimpleName(), ex.getLocalizedMessage());
            }
        }
    }

    private void showDetailsUnavailableMessage(int message) {
        new AlertDialog.Builder(this).setTitle(R.string.info).setCancelable(true).setMessage(message).setPositiveButton(R.string.ok, null).create().show();
    }

    private void handleVehicle(VehicleDocument vehicleDocument) {
        handleScannedVehicle(vehicleDocument);
    }

    /**
     * Entry point for a scanned vehicle document.
     */
    public void handleScannedVehicle(VehicleDocument vehicleDocument) {
        JsonObject vehicle = formData.getVehicle(partyPosition);
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());

        // Exit Vehicle fragment if scan was done from there
        if (currentFragment instanceof DefaultVehicleFormFragment) {
            // The vehicle form is popped first, so the form or dialog that follows opens from the
            // screen beneath it.
            getSupportFragmentManager().popBackStack();
        }

        // An empty vehicle is filled straight away; otherwise the user chooses between overwriting
        // it and creating a new party.
        if (Utils.isVehicleEmpty(vehicle)) {
            createNewVehicleWithDocument(vehicleDocument);
        } else {
            // show dialog to override existing vehicle or create new one
            showScannedVehicleOverrideDialog(vehicleDocument);
        }
    }

    /**
     * Unlike the scan path, this pops whenever the current fragment is not
     * SelectedPartyDetailsFragment, and when isSelectedPartyActivityOpened is true it overwrites
     * without asking.
     */
    public void handleQuickVinVehicle(VehicleDocument document, boolean isSelectedPartyActivityOpened) {
        JsonObject vehicle = formData.getVehicle(partyPosition);
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());

        boolean isCurrentFragmentFormSelectedPartyFragment = currentFragment instanceof SelectedPartyDetailsFragment;

        // Exit Vehicle fragment if fetch was done from there
        if(!isCurrentFragmentFormSelectedPartyFragment){
            getSupportFragmentManager().popBackStack();
        }

        if (Utils.isVehicleEmpty(vehicle) || isSelectedPartyActivityOpened) {
            overwriteVehicleWithDocument(document);
        } else {
            showQuickVinVehicleOverrideDialog(document);
        }
    }

    private void showQuickVinVehicleOverrideDialog(VehicleDocument document) {
        ArrayList<String> list = new ArrayList<>();
        String overrideText = getResources().getString(R.string.overwrite_existing_vehicle);
        list.add(overrideText);

        String createNewPartyText = getResources().getString(R.string.create_new_party);
        list.add(createNewPartyText);

        // The item index follows the list order: 0 overwrites, and 1 starts party type selection
        // with CREATE_PARTY_WITH_QUICK_VIN_INFO.
        showDialog(getResources().getString(R.string.vehicle_header), list, (dialog, which) -> {
            switch (which) {
                case 0: // overwrite existing vehicle
                    overwriteVehicleWithDocument(document);
                    break;

                case 1: // create new party
                    openSelectPartyTypeScreen(document, RequestCodes.CREATE_PARTY_WITH_QUICK_VIN_INFO.getCode());
                    break;
            }
        });

    }

    private void showScannedVehicleOverrideDialog(VehicleDocument document) {
        ArrayList<String> list = new ArrayList<>();
        String overrideText = getResources().getString(R.string.overwrite_existing_vehicle);
        list.add(overrideText);

        String createNewPartyText = getResources().getString(R.string.create_new_party);
        list.add(createNewPartyText);

        showDialog(getResources().getString(R.string.vehicle_header), list, (dialog, which) -> {
            switch (which) {
                case 0: // overwrite existing vehicle
                    // Overwriting from a scan first clears the party's vehicle info and then
                    // builds a new vehicle from the document, while the quick-VIN path calls
                    // overwriteVehicleWithDocument instead.
                    formData.removeVehicleInfoForMobile(partyPosition);
                    createNewVehicleWithDocument(document);
                    break;

                case 1: // create new party
                    openSelectPartyTypeScreen(document,RequestCodes.CREATE_PARTY_WITH_SCANNED_INFO.getCode());
                    break;
            }
        });
    }

    private void openSelectPartyTypeScreen(VehicleDocument vehicleDocument, int requestCode) {
        Intent intent = new Intent(this, SelectPartyTypeActivity.class);
        // Offers the party types from getPartiesWithoutVehicleTab(null) and passes the document on
        // to the new screen.
        intent.putExtra("party_type_options", stateParty.getPartiesWithoutVehicleTab(null));
        intent.putExtra("VEHICLE_DOCUMENT_KEY", vehicleDocument);
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());
        // Started from the current fragment, so the result goes to that fragment's
        // onActivityResult with the given request code.
        currentFragment.startActivityForResult(intent, requestCode);
    }

    private void handleDriverLicense(DriverLicense driverLicense) {
        // A scanned licence is dropped while no form data has been loaded.
        if (formData == null) {
            return;
        }
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(getMainFragmentContainerId());
        JsonObject driver = getFormData().getDriver(partyPosition);

        // On a passenger form the licence fills that form directly, with no pop and no dialog.
        if (currentFragment instanceof DefaultPassengerFormFragment) {
            // put data into passenger form
            DefaultPassengerFormFragment fragment = (DefaultPassengerFormFragment) currentFragment;
            fragment.overrideForm(driverLicense);
            return;
        }
        boolean isCurrentFragmentFormSelectedPartyFragment = currentFragment instanceof SelectedPartyDetailsFragment;

        // Exit Driver form fragment if fetch was done from there
        if(!isCurrentFragmentFormSelectedPartyFragment){
            // Any other form is popped, unless the selected-party details screen is showing.
            getSupportFragmentManager().popBackStack();
        }

        if (Utils.isPersonEmpty(driver)) {
            // saveDriver returns the positions of the fields it filled, and these reach the driver
            // form through ExtendedDataHolder under DRIVER_FETCHED_FIELDS.
            List<Integer> fetchedDataPositions = getFormData().saveDriver(partyPosition, driverLicense);
            ExtendedDataHolder.Companion.getInstance().putExtra("DRIVER_FETCHED_FIELDS", fetchedDataPositions);

            showFragment(FragmentTag.DriverFormFragment, null, true, true);

        } else {
            ArrayList<String> list = new ArrayList<>();
            String overrideText = getResources().getString(R.string.overwrite_existing_driver);
            list.add(overrideText);

            // The passenger choice is offered only when the party type allows passengers or is
            // unknown, so case 1 can be chosen only when that item was added.
            if (partyType == null || stateParty.shouldPassengersAppear(partyType)) {
                String createNewPassengerText = getResources().getString(R.string.create_new_passenger);

                list.add(createNewPassengerText);
            }

            showDialog(getResources().getString(R.string.driver_header), list,
                    (dialog, which) -> {
                        switch (which) {
                            case 0:
                                createDriverAndSave(driverLicense);
                                break;
                            case 1:
                                openPassengerFragment(driverLicense);
                                break;
                        }
                    });
        }
    }

    /**
     * Clears the existing driver before storing the licence, and saveForm sends the change at once
     * instead of waiting for the delay.
     */
    private void createDriverAndSave(DriverLicense driverLicense) {
        formData.removeDriverInfoForMobile(partyPosition);
        List<Integer> fetchedDataPositions = formData.saveDriver(partyPosition, driverLicense);
        ExtendedDataHolder.Companion.getInstance().putExtra("DRIVER_FETCHED_FIELDS", fetchedDataPositions);
        showFragment(FragmentTag.DriverFormFragment, null, true, true);
        saveForm();
    }

    public TextView getToolbarRightButton() {
        return toolbarRightButton;
    }

    public int getPartyPosition() {
        return partyPosition;
    }

    /**
     * This value decides which party every later scan, quick-VIN result and passenger action
     * writes to.
     */
    public void setPartyPosition(int position) {
        partyPosition = position;
    }

    /**
     * The positions of the filled fields reach the vehicle form under VEHICLE_FETCHED_FIELDS, and
     * the form is saved at once.
     */
    public void createNewVehicleWithDocument(VehicleDocument vehicleDocument) {
        List<Integer> fetchedDataPositions = getFormData().createNewVehicleWithDocument(partyPosition, vehicleDocument);
        ExtendedDataHolder.Companion.getInstance().putExtra("VEHICLE_FETCHED_FIELDS", fetchedDataPositions);
        showFragment(FragmentTag.VehicleFormFragment, null, true, true);
        saveForm();
    }

    /**
     * Same flow as createNewVehicleWithDocument, except that FormData is asked to overwrite the
     * existing vehicle.
     */
    public void overwriteVehicleWithDocument(VehicleDocument vehicleDocument) {
        List<Integer> fetchedDataPositions = getFormData().overwriteVehicleWithDocument(partyPosition, vehicleDocument);
        ExtendedDataHolder.Companion.getInstance().putExtra("VEHICLE_FETCHED_FIELDS", fetchedDataPositions);
        showFragment(FragmentTag.VehicleFormFragment, null, true, true);
        saveForm();
    }

    private void openPassengerFragment(DriverLicense driverLicense) {
        getFormData().createPassenger(partyPosition);
        List<Integer> fetchedDataPositions = getFormData().savePassenger(partyPosition, driverLicense, "Passenger");
        // The newest passenger is taken to be the last one: with 3 passengers after creation,
        // index 2 is opened. A count of 0 opens nothing and saves nothing.
        int passengerCount = getFormData().getPassengersNumber(partyPosition);
        if (passengerCount > 0) {
            ExtendedDataHolder.Companion.getInstance().putExtra("PASSENGER_FETCHED_FIELDS", fetchedDataPositions);
            SelectedPassenger selectedPassenger = new SelectedPassenger(passengerCount - 1);
            showFragment(FragmentTag.PassengerFormFragment, selectedPassenger, true, true);

            saveForm();
        }
    }

    /**
     * Tapping an item passes its index as which; the only button, labelled cancel, has no listener
     * and just closes the dialog, as do back and outside taps.
     */
    private void showDialog(String header, List<String> items, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(header);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.cancel, null);
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        arrayAdapter.addAll(items);
        builder.setAdapter(arrayAdapter, clickListener);
        builder.create().show();
    }

    /**
     * Shows the scanning help layout in a dialog that the done button cancels.
     */
    public void openHelpScreen(View view) {
        new AlertDialog.Builder(this)
                .setView(R.layout.help_scan_layout)
                .setPositiveButton(R.string.done, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                })
                .show();
    }
}
