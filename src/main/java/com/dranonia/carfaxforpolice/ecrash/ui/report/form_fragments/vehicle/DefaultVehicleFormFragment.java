/*
 * Android form screen for one crash-report party's vehicle and owner. It copies fields from a
 * shared JSON vehicle object into text inputs, then writes them back into that object. Most
 * dropdowns and layouts depend on the agency's state. A quick-lookup box sends a VIN, or a state
 * code plus plate, to a remote service. Results, or a pick from a multi-result screen, go to the
 * hosting CrashReportActivity. Dictionary-backed dropdowns enable, disable or offer retry as a
 * static loader reports success or failure. initView must run before save or any dictionary
 * callback, because those need the bound views and the vehicle object.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.AlertDialogFragment;
import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.ProgressMessageDialog;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Saveable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.StateDropdownValuesHelper;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.DropdownList;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.OnPopUpListItemClick;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.CountriesDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryKey;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NcicColorDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaMakeDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaModelDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.OnDictionaryLoadedListener;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ColorDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries.CountryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ncic_color.NcicColorDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_make.NhtsaMakeDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_model.NhtsaModelDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.vinslist.MultiVINActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleRegistration;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import retrofit2.Response;

/**
 * Acts as the popup item listener, the refresh and save target for the activity, and the
 * dictionary load listener; each role is wired below.
 */
public class DefaultVehicleFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {

    String stateName;

    /**
     * Field initializers run in textual order, so stateName and currentState are set here before
     * the factories and stateDropdownValues below read them. State.valueOf throws if the agency
     * state string matches no enum constant, which would fail fragment construction.
     */
    State currentState = State.valueOf(stateName = Settings.getInstance().getAgencyState());
    private JsonObject vehicle;

    /**
     * Views bound in initComponents. The NHTSA pair is bound only when both NHTSA factories are
     * state-specific, and aptNo only for NY; otherwise they stay null.
     */
    private CustomInputEditTextView vehicleMake, vehicleModel,
            vehicleNhtsaMake, vehicleNhtsaModel, vehicleYear, vehicleColor, vehicleVIN,
            vehicleLicensePlate, vehicleState, vehicleCountry, vehiclePlateExpiration, vehicleOdometer,
            ownerFirstName, ownerMiddleName, ownerLastName, streetAddress, aptNo,
            city, addressState, addressCountry, addressZip, phone, email;

    /**
     * Index of the party whose vehicle is edited; read from the activity on each initView and
     * reused by saveVehicleDetails.
     */
    private int partyPosition;
    private EditText vinField;
    private View focusView;

    /**
     * Matches any character that is not a letter or digit, so "NY-ABC 123" is cleaned to
     * "NYABC123" before lookup.
     */
    private Pattern nonAlphanumericPattern = Pattern.compile("[^\\p{Alnum}]");

    private StateDropdownFactory stateDropdownFactory = new StateDropdownFactory(currentState);
    private NhtsaMakeDropdownFactory nhtsaMakeDropdownFactory = new NhtsaMakeDropdownFactory(currentState);
    private NhtsaModelDropdownFactory nhtsaModelDropdownFactory = new NhtsaModelDropdownFactory(currentState);
    private CountryDropdownFactory countriesDropdownFactory = new CountryDropdownFactory(currentState);
    private NcicColorDropdownFactory ncicColorDropdownFactory = new NcicColorDropdownFactory(currentState);
    private ColorDropdownFactory colorDropdownFactory = new ColorDropdownFactory(currentState);
    /**
     * State and plate of a plate lookup that returned several VINs, kept until the multi-VIN
     * screen returns so the chosen vehicle can carry them; onActivityResult resets both to null.
     */
    private String qvState = null;
    private String qvPlate = null;

    FormDataHelper formDataHelper;
    ProgressMessageDialog progressMessageDialog;

    /**
     * Built once at construction from the state factory's values turned into strings; the helper
     * receives the agency state name to order them. Both state fields open this same array.
     */
    private final Object[] stateDropdownValues =
        StateDropdownValuesHelper.Companion.getStateDropdownValuesInCorrectOrder(stateName,
                Arrays.stream(stateDropdownFactory.getDropdownValues())
                        .map(Object::toString)
                        .collect(Collectors.toList()));


    /**
     * Creates the helper and the progress dialog here; runVhrReport and the lookup callbacks show
     * and dismiss this dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formDataHelper = new FormDataHelper();
        progressMessageDialog = new ProgressMessageDialog(getActivity(), getResources().getString(R.string.searching_vehicle_info));
        showFetchedFieldsDialog("VEHICLE_FETCHED_FIELDS", null);
    }

    /**
     * Order matters: views are bound before the vehicle is loaded and populated. If the activity
     * has no vehicle for this party, the fragment pops itself and returns before
     * populateComponents, which would otherwise read owner and vehicleDetails from a null object.
     */
    @Override
    protected void initView() {
        initComponents();
        setTitle();
        setQuickVinInfo();

        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();

        vehicle = ((CrashReportActivity) getActivity()).getFormData().getVehicle(partyPosition);

        if (vehicle == null) {
            getFragmentManager().popBackStack();
            return;
        }

        populateComponents();
        addOnFocusChangeListeners();
        onClickForState();
    }

    /**
     * Finds every input in the inflated layout and sets per-state helpers and formats;
     * populateComponents and saveVehicleDetails both rely on these references being set first.
     */
    private void initComponents() {
        initQuickVin();
        vehicleMake = getView().findViewById(R.id.make_editText);
        vehicleModel = getView().findViewById(R.id.model_editText);
        // NHTSA make and model are shown together or not at all, so their layout is made visible
        // only when both factories are state-specific.
        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific()) {
            vehicleNhtsaMake = getView().findViewById(R.id.nhtsa_make_editText);
            vehicleNhtsaModel = getView().findViewById(R.id.nhtsa_model_editText);
            getView().findViewById(R.id.nhtsa_make_model_layout).setVisibility(View.VISIBLE);
        }
        vehicleYear = getView().findViewById(R.id.year_editText);
        vehicleColor = getView().findViewById(R.id.color_editText);
        vehicleVIN = getView().findViewById(R.id.vin_editText);
        // Limits the VIN to AppConstants.VIN_LENGTH characters and upper-cases typed letters; the
        // quick-lookup box gets the same filters.
        vehicleVIN.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.VIN_LENGTH), new InputFilter.AllCaps()});
        vehicleLicensePlate = getView().findViewById(R.id.licenseplate_editText);
        vehicleState = getView().findViewById(R.id.state_editText);
        vehicleCountry = getView().findViewById(R.id.country_editText);
        vehiclePlateExpiration = getView().findViewById(R.id.platefExpiration_editText);
        // Only GA and CO get a helper hint for the expiration format; other states show none.
        // These cases match the date formats chosen in addOnFocusChangeListeners.
        switch (currentState) {
            case GA:
                vehiclePlateExpiration.setCustomHelperText(getString(R.string.helper_text_exp_date_year_only));
                break;
            case CO:
                vehiclePlateExpiration.setCustomHelperText(getString(R.string.helper_text_exp_date_full_date));
                break;
        }
        vehicleOdometer = getView().findViewById(R.id.odometer_editText);
        ownerFirstName = getView().findViewById(R.id.firstName_editText);
        ownerMiddleName = getView().findViewById(R.id.middle_editText);
        FieldsUtils.prepareMiddleNameField(currentState, ownerMiddleName);
        ownerLastName = getView().findViewById(R.id.lastName_editText);
        streetAddress = getView().findViewById(R.id.street_editText);
        city = getView().findViewById(R.id.city_editText);
        addressState = getView().findViewById(R.id.state_owner_editText);
        addressCountry = getView().findViewById(R.id.country_owner_editText);
        addressZip = getView().findViewById(R.id.zip_editText);
        FieldsUtils.prepareZipField(currentState, addressZip, getString(R.string.zip_format));
        phone = getView().findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));
        email = getView().findViewById(R.id.email_editText);

        focusView = getView().findViewById(R.id.focusView);

        if (currentState == State.NY) {
            aptNo = getView().findViewById(R.id.aptno_editText);
        }

        // The loader keeps one static listener, so assigning it here replaces any earlier
        // listener; dictionary results then arrive in onDictionaryLoadedSuccess and
        // onDictionaryLoadedFailure.
        DictionaryLoader.onDictionaryLoadedListener = this;
    }

    /**
     * Binds the quick-lookup box. Both the scanner button and the keyboard's search action start
     * runVhrReport; other editor actions return false so the default handling still runs.
     */
    void initQuickVin() {
        vinField = getView().findViewById(R.id.vin_textfield);
        vinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.VIN_LENGTH), new InputFilter.AllCaps()});
        getView().findViewById(R.id.runScanner).setOnClickListener(view -> runVhrReport());
        vinField.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runVhrReport();
                return true;
            }
            return false;
        });
    }

    /**
     * The expiration field is never edited by keyboard. On focus it hands focus to focusView and
     * clears its own, so the keyboard does not open and a later tap focuses it again. It then
     * opens a picker: year only ("yyyy") for GA, a full date for CO, and month/year ("MM/yyyy")
     * elsewhere.
     */
    private void addOnFocusChangeListeners() {
        vehiclePlateExpiration.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                focusView.requestFocus();
                view.clearFocus();
                switch (currentState) {
                    case GA:
                        Utils.openSpinnerDatePicker(getActivity(), vehiclePlateExpiration, "yyyy");
                        break;
                    case CO:
                        Utils.openFullDatePicker(getActivity(), vehiclePlateExpiration, true);
                        break;
                    default:
                        Utils.openSpinnerDatePicker(getActivity(), vehiclePlateExpiration, "MM/yyyy");
                        break;
                }
            }
        });
    }

    /**
     * Makes both state fields unfocusable but clickable, so a tap opens the state dropdown instead
     * of the keyboard, and the value can only come from the list.
     */
    private void onClickForState() {
        vehicleState.getEditText().setFocusable(false);
        vehicleState.getEditText().setFocusableInTouchMode(false);
        vehicleState.getEditText().setClickable(true);
        addressState.getEditText().setFocusable(false);
        addressState.getEditText().setFocusableInTouchMode(false);
        addressState.getEditText().setClickable(true);
        addressState.getEditText().setOnClickListener(view -> showPopUpList(view, stateDropdownValues));
        vehicleState.getEditText().setOnClickListener(view -> showPopUpList(view, stateDropdownValues));
    }

    /**
     * Autosave is enabled while this screen is in front and disabled when it pauses;
     * onActivityResult also calls this method directly to re-enable it.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((CrashReportActivity) getActivity()).disableAutoSave(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CrashReportActivity) getActivity()).disableAutoSave(true);
    }

    /**
     * Fills the owner's address from the owner JSON. The street key depends on the state. Country
     * is filled after the states helper, which is also given the country field.
     */
    private void populateOwnerAddress(JsonObject owner) {
        formDataHelper.populateUIField(aptNo, "aptNo", owner);
        formDataHelper.populateUIField(streetAddress, KeysFactory.Companion.getStreetAddressKey(currentState), owner);
        formDataHelper.populateUIField(city, "city", owner);

        Utils.populateStates(owner, addressState, addressCountry, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(owner, addressCountry);

        formDataHelper.populateUIField(addressZip, "zip", owner);
        formDataHelper.populateUIField(phone, "phone", owner);
        formDataHelper.populateUIField(email, "email", owner);
    }

    private void populateOwnerName(JsonObject owner) {
        formDataHelper.populateUIField(ownerFirstName, "firstName", owner);
        formDataHelper.populateUIField(ownerMiddleName, "middleName", owner);
        formDataHelper.populateUIField(ownerLastName, "lastName", owner);
    }

    /**
     * Does nothing unless the country list is state-specific. The field's enabled state follows
     * whether the countries dictionary has values and whether it is loading. A tap offers a retry
     * dialog when the list is empty and not loading, opens the list when it has values, and does
     * nothing while it is still loading. The dictionary callbacks call this again to refresh the
     * field.
     */
    private void populateCountries(JsonObject json, CustomInputEditTextView field) {
        if (countriesDropdownFactory.isStateSpecific()) {
            Utils.adjustDropdownField(field, !CountriesDictionary.getInstance().isEmpty(),
                    CountriesDictionary.getInstance().isLoading(), true);
            field.setText(countriesDropdownFactory.getValueFromJsonObject(json));
            field.getEditText().setOnClickListener(view -> {
                if (CountriesDictionary.getInstance().isEmpty() && !CountriesDictionary.getInstance().isLoading())
                    showDisabledFieldsAlertDialog(String.valueOf(field.getHint()));
                else if (!CountriesDictionary.getInstance().isEmpty())
                    showPopUpList(view, countriesDropdownFactory.getStringValues());
            });
        }
    }

    /**
     * Owner and vehicleDetails are read as nested JsonObjects of the vehicle; saveVehicleDetails
     * later writes into these same objects.
     */
    private void populateComponents() {
        JsonObject owner = (JsonObject) vehicle.get("owner");
        populateOwnerName(owner);
        populateOwnerAddress(owner);
        vehicleDetails();
    }

    /**
     * Fills vehicle fields from vehicleDetails. The NHTSA and color branches here match the ones
     * in saveVehicleDetails, so a field shown as a dropdown is also saved through its factory.
     */
    private void vehicleDetails() {
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
        formDataHelper.populateUIField(vehiclePlateExpiration, KeysFactory.Companion.getPlateExpirationKey(currentState), vehicleDetails);
        formDataHelper.populateUIField(vehicleMake, "make", vehicleDetails);
        formDataHelper.populateUIField(vehicleModel, "model", vehicleDetails);

        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific())
            populateNhtsaMakeModel((JsonObject) vehicleDetails.get("nhtsaMakeModel"));
        // Color has three modes: NCIC color list, a state-specific plain color list, or free text.
        // In free-text mode the dropdown icon is removed, and no click listener is set.
        if (ncicColorDropdownFactory.isStateSpecific())
            populateNcicColorCode(vehicleDetails);
        else {
            formDataHelper.populateUIField(vehicleColor, "color", vehicleDetails, colorDropdownFactory);
            if (colorDropdownFactory.isStateSpecific()) {
                vehicleColor.getEditText().setFocusable(false);
                vehicleColor.getEditText().setClickable(true);
                vehicleColor.getEditText().setOnClickListener(view -> showPopUpList(view, colorDropdownFactory.getStringValues()));
            } else
                vehicleColor.getEditText().setCompoundDrawables(null, null, null, null);
        }

        formDataHelper.populateUIField(vehicleYear, "year", vehicleDetails);
        formDataHelper.populateUIField(vehicleLicensePlate, "licencePlateNo", vehicleDetails);
        Utils.populateStates(vehicleDetails, vehicleState, vehicleCountry, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(vehicleDetails, vehicleCountry);
        // CO and PA fill the VIN through the overload with an extra true argument; all other
        // states use the plain call.
        switch (currentState) {
            case CO:
            case PA:
                formDataHelper.populateUIField(vehicleVIN, "vin", vehicleDetails, true);
                break;
            default:
                formDataHelper.populateUIField(vehicleVIN, "vin", vehicleDetails);
                break;
        }
        formDataHelper.populateUIField(vehicleOdometer, "odometerReading", vehicleDetails);
    }

    /**
     * Picks the message and the retry target by comparing the field's hint against string
     * resources. The country hint gets its own message; any other hint gets "<hint>" plus the
     * generic suffix. The dialog can only be closed with Cancel or Retry. Retry reloads only the
     * dictionary whose hint matched, and the outcome returns through the listener set in
     * initComponents.
     */
    private void showDisabledFieldsAlertDialog(String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        if (getString(R.string.hint_country).equals(field))
            builder.setMessage(getString(R.string.countries_values_not_available));
        else
            builder.setMessage(field + getString(R.string.field_values_not_available));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            dialog.dismiss();
            if (getString(R.string.hint_nhtsa_make).equals(field))
                DictionaryLoader.loadDictionary(getActivity(), NhtsaMakeDictionary.getInstance());
            else if (getString(R.string.hint_nhtsa_model).equals(field))
                DictionaryLoader.loadDictionary(getActivity(), NhtsaModelDictionary.getInstance());
            else if (getString(R.string.hint_ncic_color_code).equals(field))
                DictionaryLoader.loadDictionary(getActivity(), NcicColorDictionary.getInstance());
            else if (getString(R.string.hint_country).equals(field)) {
                DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());
                // Both country fields show a loading hint while the countries reload is in
                // progress, since both use the same dictionary.
                if (CountriesDictionary.getInstance().isLoading()) {
                    addressCountry.setHelperText(Utils.getString("values_are_loading"));
                    vehicleCountry.setHelperText(Utils.getString("values_are_loading"));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Enables each NHTSA field from its dictionary's state, then sets the stored make and model.
     * The make is set before its watcher is added, and the model is set after the watcher, so
     * loading saved data keeps the saved model. The model dictionary is then filtered by the
     * current make.
     */
    private void populateNhtsaMakeModel(JsonObject nhtsaMakeModel) {
        Utils.adjustDropdownField(vehicleNhtsaMake, !NhtsaMakeDictionary.getInstance().isEmpty(),
                NhtsaMakeDictionary.getInstance().isLoading());
        Utils.adjustDropdownField(vehicleNhtsaModel, !NhtsaModelDictionary.getInstance().isEmpty(),
                NhtsaModelDictionary.getInstance().isLoading());
        vehicleNhtsaMake.setText(nhtsaMakeDropdownFactory.getValueFromJsonObject(nhtsaMakeModel));
        vehicleNhtsaMake.getEditText().setOnClickListener(view -> showPopUpList(view, nhtsaMakeDropdownFactory.getStringValues()));
        vehicleNhtsaMake.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                vehicleNhtsaModel.getText().clear();
                NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
                Utils.adjustDropdownField(vehicleNhtsaModel, !NhtsaModelDictionary.getInstance().isFilteredValuesEmpty());
            }
        });
        vehicleNhtsaModel.setText(nhtsaModelDropdownFactory.getValueFromJsonObject(nhtsaMakeModel));
        NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
        vehicleNhtsaModel.getEditText().setOnClickListener(view -> showPopUpList(view, nhtsaModelDropdownFactory.getStringValues()));
        // When a dictionary is empty and not loading at populate time, a retry dialog opens right
        // away, one for each empty dictionary.
        if (NhtsaMakeDictionary.getInstance().isEmpty() && !NhtsaMakeDictionary.getInstance().isLoading())
            showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaMake.getHint()));
        if (NhtsaModelDictionary.getInstance().isEmpty() && !NhtsaModelDictionary.getInstance().isLoading())
            showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaModel.getHint()));
    }

    /**
     * NCIC mode: the stored NCIC value fills the shared color field, and taps open the NCIC list;
     * a retry dialog appears at once if that dictionary is empty and not loading.
     */
    private void populateNcicColorCode(JsonObject vehicleDetails) {
        vehicleColor.setText(ncicColorDropdownFactory.getValueFromJsonObject(vehicleDetails));
        Utils.adjustDropdownField(vehicleColor, !NcicColorDictionary.getInstance().isEmpty(),
                NcicColorDictionary.getInstance().isLoading());
        vehicleColor.getEditText().setOnClickListener(view -> showPopUpList(view, ncicColorDropdownFactory.getStringValues()));
        if (NcicColorDictionary.getInstance().isEmpty() && !NcicColorDictionary.getInstance().isLoading())
            showDisabledFieldsAlertDialog(String.valueOf(vehicleColor.getHint()));
    }

    /**
     * Writes the current field text back into the owner and vehicleDetails objects in place, then
     * hands the whole vehicle to the activity's form data for this party. aptNo is written only
     * for NY, the only state that binds that field. Dropdown-backed fields go through their
     * factory overload.
     */
    protected void saveVehicleDetails() {
        JsonObject owner = (JsonObject) vehicle.get("owner");
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");

        if (currentState == State.NY)
            Utils.populateFieldIfExists(owner, "aptNo", aptNo.getText().toString());
        Utils.populateFieldIfExists(owner, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, KeysFactory.Companion.getPlateExpirationKey(currentState), vehiclePlateExpiration.getText().toString());
        Utils.populateFieldIfExists(owner, "firstName", ownerFirstName.getText().toString());
        Utils.populateFieldIfExists(owner, "middleName", ownerMiddleName.getText().toString());
        Utils.populateFieldIfExists(owner, "lastName", ownerLastName.getText().toString());
        Utils.populateFieldIfExists(owner, "city", city.getText().toString());
        Utils.populateFieldIfExists(owner, "state", addressState.getText().toString(), stateDropdownFactory);
        Utils.populateFieldIfExists(owner, "zip", addressZip.getText().toString());
        Utils.populateFieldIfExists(owner, "phone", phone.getText().toString());
        Utils.populateFieldIfExists(owner, "email", email.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, "make", vehicleMake.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, "model", vehicleModel.getText().toString());

        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific()) {
            // add replaces any earlier nhtsaMakeModel object, so each save rebuilds it from the
            // two NHTSA fields.
            vehicleDetails.add("nhtsaMakeModel", new JsonObject());
            JsonObject nhtsaMakeModel = (JsonObject) vehicleDetails.get("nhtsaMakeModel");
            Utils.populateFieldIfExists(nhtsaMakeModel, "nhtsaMake", vehicleNhtsaMake.getText().toString(), nhtsaMakeDropdownFactory);
            Utils.populateFieldIfExists(nhtsaMakeModel, "nhtsaModel", vehicleNhtsaModel.getText().toString(), nhtsaModelDropdownFactory);

        }

        // Same three color modes as vehicleDetails: NCIC values go under "ncicColor", while the
        // other two modes use "color", with or without the color factory.
        if (ncicColorDropdownFactory.isStateSpecific())
            Utils.populateFieldIfExists(vehicleDetails, "ncicColor", vehicleColor.getText().toString(), ncicColorDropdownFactory);
        else if (colorDropdownFactory.isStateSpecific())
            Utils.populateFieldIfExists(vehicleDetails, "color", vehicleColor.getText().toString(), colorDropdownFactory);
        else
            Utils.populateFieldIfExists(vehicleDetails, "color", vehicleColor.getText().toString());

        // Countries are saved only when the country dropdown is state-specific, which is the same
        // condition populateCountries uses to show them.
        if (countriesDropdownFactory.isStateSpecific()) {
            Utils.populateFieldIfExists(owner, "country", addressCountry.getText().toString(), countriesDropdownFactory);
            Utils.populateFieldIfExists(vehicleDetails, "country", vehicleCountry.getText().toString(), countriesDropdownFactory);
        }
        Utils.populateFieldIfExists(vehicleDetails, "year", vehicleYear.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, "licencePlateNo", vehicleLicensePlate.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, "state", vehicleState.getText().toString(), stateDropdownFactory);
        Utils.populateFieldIfExists(vehicleDetails, "vin", vehicleVIN.getText().toString());
        Utils.populateFieldIfExists(vehicleDetails, "odometerReading", vehicleOdometer.getText().toString());
        ((CrashReportActivity) getActivity()).getFormData().saveVehicle(partyPosition, vehicle);
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.vehicle_heading));
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }


    /**
     * Only Canadian users get different quick-lookup help text; any exception, such as a missing
     * view, is ignored, and the default text stays.
     */
    public void setQuickVinInfo() {
        try {
            if (Utils.isCanadianUser(Settings.getInstance().getCountryCode())) {
                ((TextView) getView().findViewById(R.id.quick_vin_info)).setText(R.string.enter_the_vin_info_can);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * NY and OH each inflate their own layout; every other state uses the default. NY's layout is
     * the one initComponents reads aptNo from.
     */
    @Override
    protected int getResourceID() {
        switch (currentState) {
            case NY:
                return R.layout.vehicle_info_ny;
            case OH:
                return R.layout.vehicle_info_oh;
            default:
                return R.layout.vehicle_info;
        }
    }

    /**
     * Hides the keyboard and waits 100 ms before showing the list. The options are copied into a
     * new ArrayList for the dropdown, and this fragment receives the chosen item in onItemClick.
     */
    private void showPopUpList(View view, Object[] options) {
        hideKeyboard();
        new Handler().postDelayed(() -> {
            ArrayList<Object> values = new ArrayList<>(Arrays.asList(options));
            new DropdownList(getActivity(), values, view, this).show();
        }, 100);
    }

    /**
     * A chosen "-" clears the field. The cast holds because each listener here is set on a field's
     * inner edit text.
     */
    @Override
    public void onItemClick(View view, String value) {
        if (value.equals("-"))
            value = "";
        ((TextInputEditText) view).setText(value);
    }

    /**
     * Re-runs the whole setup: rebinds views, reloads the party's vehicle and repopulates every
     * field.
     */
    @Override
    public void refresh() {
        initView();
    }

    /**
     * Posts the save to the current thread's Handler so it runs on a later loop pass, not inside
     * the caller's call.
     */
    @Override
    public void save() {
        new Handler().post(this::saveVehicleDetails);
    }

    /**
     * Without a network it shows the no-internet dialog and stops. Otherwise it strips
     * non-alphanumerics and writes the cleaned text back. Length 0 does nothing. Lengths 3 to 10
     * are read as a state plus plate: "NYABC123" becomes state "NY" and plate "ABC123". Exactly
     * VIN_LENGTH is sent as a VIN. Any other length shows an invalid-input dialog whose text
     * depends on whether the user is Canadian.
     */
    public void runVhrReport() {
        if (!Utils.isNetworkAvailable(getContext())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
            return;
        }
        String input = vinField.getText().toString();
        String enteredVinOrPlate = nonAlphanumericPattern.matcher(input).replaceAll("");
        vinField.setText(enteredVinOrPlate);

        if (enteredVinOrPlate.length() == 0) {
            return;
        } else if (enteredVinOrPlate.length() < 11 && enteredVinOrPlate.length() > 2) {
            progressMessageDialog.show();
            // Short input is a two-letter state code followed by the plate number
            String state = enteredVinOrPlate.substring(0, 2);
            String plate = enteredVinOrPlate.substring(2);
            callQuickVin(null, state, plate);
        } else if (enteredVinOrPlate.length() == AppConstants.VIN_LENGTH) {
            progressMessageDialog.show();
            callQuickVin(enteredVinOrPlate, null, null);
        } else {
            int errorMessage = Utils.isCanadianUser(Settings.getInstance().getCountryCode()) ? R.string.invalid_vin_plate_can : R.string.invalid_vin_plate_usa;
            AlertDialogFragment.newInstance(
                    getResources().getString(R.string.invalidInput),
                    getResources().getString(errorMessage)
            ).show(getActivity().getFragmentManager(), "errorDialog");
        }

        // Puts the cursor after the cleaned text; the empty-input return skips this step.
        vinField.setSelection(vinField.getText().length());
    }

    /**
     * Callers pass either a VIN or a state and plate, so only one of the two requests below is
     * sent. On failure, both first dismiss the progress dialog, then let the base callback handle
     * the error with the quick-lookup message.
     */
    private void callQuickVin(String vin, String state, String plate) {
        Integer errorMsg = R.string.http_qv_error_message;
        if (vin != null) API.getCsiService()
                .quickVinPlate(vin, null)
                .enqueue(new ErrorHandlingCallback<List<Vin>>(getActivity(), errorMsg) {
                    @Override
                    public void success(Response<List<Vin>> response) {
                        // shouldProceedAfterQV dismisses progress and handles a paused screen or
                        // an empty body, so the first VIN is used only when results exist.
                        if (shouldProceedAfterQV(response.body()))
                            handleQuickPlateSuccess(response.body().get(0));
                    }

                    @Override
                    public void failure(RetrofitError<List<Vin>> retrofitError) {
                        progressMessageDialog.dismiss();
                        super.failure(retrofitError);
                    }
                });

        if (state != null && plate != null) API.getCsiService()
                .quickVin(state, plate)
                .enqueue(new ErrorHandlingCallback<List<Vin>>(getActivity(), errorMsg) {
                    @Override
                    public void success(Response<List<Vin>> response) {
                        List<Vin> vins = response.body();
                        // No match still forwards a registration that carries the typed state and
                        // plate, with the registration flag true, after the no-results dialog.
                        if (vins == null || vins.isEmpty()) {
                            progressMessageDialog.dismiss();
                            showNoVinFoundDialog();
                            VehicleRegistration vehicleDocument = new VehicleRegistration();
                            vehicleDocument.setState(state);
                            vehicleDocument.setPlateNumber(plate);
                            setVehicleInfo(vehicleDocument, true);
                        } else if (vins.size() == 1 || Utils.STATES_WITH_OLD_LAYOUT.contains(currentState)) {
                            VehicleDocument vehicleDocument = vins.get(0);
                            vehicleDocument.setState(state);
                            vehicleDocument.setPlateNumber(plate);
                            handleQuickPlateSuccess(vehicleDocument);
                        } else {
                            qvState = state;
                            qvPlate = plate;
                            showFetchedVins(response.body());
                        }
                    }

                    @Override
                    public void failure(RetrofitError<List<Vin>> retrofitError) {
                        progressMessageDialog.dismiss();
                        super.failure(retrofitError);
                    }
                });
    }

    /**
     * Sends the results as parcelables to the multi-VIN screen; the choice comes back in
     * onActivityResult under the MULTI_VIN_REQUEST code.
     */
    private void showFetchedVins(List<Vin> vins) {
        Intent intent = new Intent(getActivity(), MultiVINActivity.class);
        intent.putParcelableArrayListExtra("MULTIPLE_VINS_FETCHED", new ArrayList<>(vins));
        startActivityForResult(intent, RequestCodes.MULTI_VIN_REQUEST.getCode());
    }


    private void handleQuickPlateSuccess(VehicleDocument vehicleDocument) {
        setVehicleInfo(vehicleDocument, false);
    }

    /**
     * Dismisses progress and hands the document to the activity; the flag is true only for the
     * empty registrations built after a lookup with no match.
     */
    private void setVehicleInfo(VehicleDocument vehicleDocument, boolean registration) {
        progressMessageDialog.dismiss();
        ((CrashReportActivity) getActivity()).handleQuickVinVehicle(vehicleDocument, registration);
    }

    /**
     * Returns true only when the screen is not paused and the list has at least one entry.
     * Progress is dismissed first, so it closes on every outcome. A paused screen gets nothing
     * forwarded, while an empty result shows a dialog and forwards a blank registration.
     */
    private boolean shouldProceedAfterQV(List<Vin> vins) {
        progressMessageDialog.dismiss();

        if (isPaused()) {
            return false;
        }
        if (vins == null || vins.isEmpty()) {
            showNoVinFoundDialog();
            setVehicleInfo(new VehicleRegistration(), true);
            return false;
        }
        return true;
    }

    private void showNoVinFoundDialog() {
        AlertDialogFragment.newInstance(
                getString(R.string.no_results),
                getString(R.string.no_results_found)
        ).show(getActivity().getFragmentManager(), "errorDialog");
    }


    /**
     * On a successful multi-VIN pick, the stored state and plate are stamped onto the chosen
     * document. onResume is then called directly, which re-enables autosave before the document
     * reaches the activity. A cancel from any request only dismisses progress. The stored state
     * and plate are cleared for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RequestCodes.MULTI_VIN_REQUEST.getCode() && resultCode == Activity.RESULT_OK) {
            VehicleDocument fetchedVehicle = null;
            if (intent != null) {
                fetchedVehicle = intent.getParcelableExtra("VEHICLE_DOCUMENT_KEY");
                fetchedVehicle.setState(qvState);
                fetchedVehicle.setPlateNumber(qvPlate);
            }
            onResume();
            if (fetchedVehicle != null)
                handleQuickPlateSuccess(fetchedVehicle);
        } else if (resultCode == Activity.RESULT_CANCELED)
            progressMessageDialog.dismiss();

        qvState = null;
        qvPlate = null;
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Enables the field whose dictionary finished loading. Once models load, they are filtered by
     * the current make, so the model list matches the shown make. For countries, both country
     * fields are rebuilt through populateCountries.
     */
    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey dictionaryKey) {
        switch (dictionaryKey) {
            case MAKES:
                Utils.adjustDropdownField(vehicleNhtsaMake, true);
                break;
            case MODELS:
                Utils.adjustDropdownField(vehicleNhtsaModel, true);
                NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
                break;
            case COLORS:
                Utils.adjustDropdownField(vehicleColor, true);
                break;
            case COUNTRIES:
                populateCountries((JsonObject) vehicle.get("vehicleDetails"), vehicleCountry);
                populateCountries((JsonObject) vehicle.get("owner"), addressCountry);
                break;
        }
    }

    /**
     * Disables the failed field and opens the retry dialog for it. The model dictionary's values
     * are cleared first. Country fields are rebuilt from the now-empty dictionary, and a single
     * retry dialog is shown for them.
     */
    @Override
    public void onDictionaryLoadedFailure(DictionaryKey dictionaryKey) {
        switch (dictionaryKey) {
            case MAKES:
                Utils.adjustDropdownField(vehicleNhtsaMake, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaMake.getHint()));
                break;
            case MODELS:
                NhtsaModelDictionary.getInstance().clearValues();
                Utils.adjustDropdownField(vehicleNhtsaModel, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaModel.getHint()));
                break;
            case COLORS:
                Utils.adjustDropdownField(vehicleColor, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleColor.getHint()));
                break;
            case COUNTRIES:
                populateCountries((JsonObject) vehicle.get("vehicleDetails"), vehicleCountry);
                populateCountries((JsonObject) vehicle.get("owner"), addressCountry);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleCountry.getHint()));
                break;
        }
    }
}
