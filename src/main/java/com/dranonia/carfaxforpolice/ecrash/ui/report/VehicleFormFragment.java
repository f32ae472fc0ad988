/*
 * Shows and edits one party's vehicle and owner record inside the crash report, and looks vehicles
 * up by VIN or by state plus plate. initView reads the vehicle JsonObject for the activity's
 * current party position and fills the fields from its "owner" and "vehicleDetails" objects. save
 * writes the field text back into those same objects and then hands the vehicle to the activity's
 * form data. The agency state, read at construction, decides which layout, fields, dropdowns and
 * date formats appear. Dropdown fields depend on shared dictionary singletons, whose load results
 * arrive through the static listener this fragment registers. A quick lookup cleans the entry,
 * calls one of two service methods and passes the resulting document to the activity, going
 * through MultiVINActivity when a plate lookup returns several vehicles.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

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
import com.dranonia.carfaxforpolice.Settings;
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

import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.dranonia.carfaxforpolice.utils.Utils.adjustDropdownField;
import static com.dranonia.carfaxforpolice.utils.Utils.populateFieldIfExists;

/**
 * The lifecycle, refresh and save paths cast getActivity() to CrashReportActivity, so this
 * fragment assumes that activity hosts it.
 */
public class VehicleFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {

    private CustomInputEditTextView vehicleMake;
    private CustomInputEditTextView vehicleModel;
    /**
     * These two are found only when both NHTSA factories are state specific and stay null
     * otherwise; the populate and save paths guard them with that same check.
     */
    private CustomInputEditTextView vehicleNhtsaMake;
    private CustomInputEditTextView vehicleNhtsaModel;
    private CustomInputEditTextView vehicleYear;
    private CustomInputEditTextView vehicleColor;
    private CustomInputEditTextView vehicleVIN;
    private CustomInputEditTextView vehicleLicensePlate;
    private CustomInputEditTextView vehicleState;
    private CustomInputEditTextView vehiclePlateExpiration;
    private CustomInputEditTextView vehicleCountry;
    private CustomInputEditTextView vehicleOdometer;

    private CustomInputEditTextView ownerFirstName;
    private CustomInputEditTextView ownerMiddleName;
    private CustomInputEditTextView ownerLastName;
    private CustomInputEditTextView streetAddress;
    private CustomInputEditTextView city;
    private CustomInputEditTextView addressState;
    private CustomInputEditTextView addressCountry;
    private CustomInputEditTextView addressZip;
    private CustomInputEditTextView phone;
    private CustomInputEditTextView email;
    /**
     * Assigned only for NY, and saving reads it only under the same NY check.
     */
    private CustomInputEditTextView aptNo;

    private FormDataHelper formDataHelper;
    private ProgressMessageDialog progressMessageDialog;
    /**
     * The party's record as held by the activity's form data, with "owner" and "vehicleDetails"
     * child objects; saving edits those children in place and then passes the whole object back
     * through saveVehicle.
     */
    private JsonObject vehicle;
    /**
     * Index of the party being edited, reread from the activity on every initView so that saving
     * writes back to the same slot.
     */
    private int partyPosition;
    /**
     * Takes focus away from the plate expiration field so that a picker opens instead of the
     * keyboard.
     */
    private View focusView;
    /**
     * Quick lookup entry, separate from vehicleVIN; it holds either a VIN or a two-character state
     * followed by a plate number.
     */
    private EditText vinField;
    private Pattern nonAlphanumericPattern;

    /**
     * These initializers run in textual order at construction. The agency state name becomes a
     * State, and valueOf throws if the name is null or matches no constant. Every factory below is
     * built for that state, so currentState must stay declared above them.
     */
    String stateName = Settings.getInstance().getAgencyState();
    State currentState = State.valueOf(stateName);
    private StateDropdownFactory stateDropdownFactory = new StateDropdownFactory(currentState);
    private NhtsaMakeDropdownFactory nhtsaMakeDropdownFactory = new NhtsaMakeDropdownFactory(currentState);
    private NhtsaModelDropdownFactory nhtsaModelDropdownFactory = new NhtsaModelDropdownFactory(currentState);
    private CountryDropdownFactory countriesDropdownFactory = new CountryDropdownFactory(currentState);
    private NcicColorDropdownFactory ncicColorDropdownFactory = new NcicColorDropdownFactory(currentState);
    private ColorDropdownFactory colorDropdownFactory = new ColorDropdownFactory(currentState);
    /**
     * State and plate of a plate lookup that returned several vehicles, kept while
     * MultiVINActivity is open so the chosen document can be stamped with them; onActivityResult
     * resets both to null after any result.
     */
    private String qvState = null;
    private String qvPlate = null;

    public static VehicleFormFragment newInstance() {
        return new VehicleFormFragment();
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    /**
     * One FormDataHelper is created per fragment instance and reused by every populate call,
     * including those made on refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formDataHelper = new FormDataHelper();
    }

    /**
     * Order matters: views are found before the vehicle is read, and populating and listeners
     * happen only when the activity has a vehicle for the current party. If getVehicle returns
     * null, the fragment pops the back stack instead of showing empty fields. refresh calls this
     * again, so the fields are reread from the current form data.
     */
    @Override
    protected void initView() {
        initComponents();
        setTitle();
        setQuickVinInfo();
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        vehicle = ((CrashReportActivity) getActivity()).getFormData().getVehicle(partyPosition);
        if (vehicle != null) {
            populateComponents();
            addOnFocusChangeListeners();
            onClickForState();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    private void initComponents() {
        initQuickVin();
        // Matches any character that is not an ASCII letter or digit; runVhrReport deletes every
        // match before it measures the entry.
        nonAlphanumericPattern = Pattern.compile("[^\\p{Alnum}]");
        progressMessageDialog = new ProgressMessageDialog(getActivity(), getResources().getString(R.string.searching_vehicle_info));

        vehicleMake = getView().findViewById(R.id.make_editText);
        vehicleModel = getView().findViewById(R.id.model_editText);
        // The NHTSA make/model row is looked up and made visible only when both factories apply to
        // the agency state.
        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific()) {
            vehicleNhtsaMake = getView().findViewById(R.id.nhtsa_make_editText);
            vehicleNhtsaModel = getView().findViewById(R.id.nhtsa_model_editText);
            getView().findViewById(R.id.nhtsa_make_model_layout).setVisibility(View.VISIBLE);
        }
        vehicleYear = getView().findViewById(R.id.year_editText);
        vehicleColor = getView().findViewById(R.id.color_editText);
        vehicleVIN = getView().findViewById(R.id.vin_editText);
        // Caps the VIN at AppConstants.VIN_LENGTH characters and upper-cases the text as it is
        // entered.
        vehicleVIN.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.VIN_LENGTH), new InputFilter.AllCaps()});
        vehicleLicensePlate = getView().findViewById(R.id.licenseplate_editText);
        vehicleState = getView().findViewById(R.id.state_editText);
        vehicleCountry = getView().findViewById(R.id.country_editText);
        vehiclePlateExpiration = getView().findViewById(R.id.platefExpiration_editText);

        // The helper text matches the picker opened in addOnFocusChangeListeners: a year only for
        // LA and GA, and a full date for CO; other states get no helper text here.
        switch (currentState) {
            case LA:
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
        // FieldsUtils adjusts the middle name, zip and phone fields for the agency state, and the
        // zip and phone fields also receive a format string resource.
        FieldsUtils.prepareMiddleNameField(currentState, ownerMiddleName);
        ownerLastName = getView().findViewById(R.id.lastName_editText);
        streetAddress = getView().findViewById(R.id.street_editText);
        city = getView().findViewById(R.id.city_editText);
        addressState = getView().findViewById(R.id.state_owner_editText);
        addressCountry = getView().findViewById(R.id.country_owner_editText);
        addressZip = getView().findViewById(R.id.zip_editText);
        FieldsUtils.prepareZipField(currentState, addressZip,getString(R.string.zip_format));
        phone = getView().findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone,getString(R.string.phone_format));
        email = getView().findViewById(R.id.email_editText);
        focusView = getView().findViewById(R.id.focusView);
        if (currentState == State.NY) {
            aptNo = getView().findViewById(R.id.aptno_editText);
        }
        // Registers this fragment as the single static receiver of dictionary load results. The
        // callbacks touch the NHTSA, color and country fields, so this is set after those fields
        // are found.
        DictionaryLoader.onDictionaryLoadedListener = this;
    }

    /**
     * The scanner button and the keyboard's search action both start the same lookup; any other
     * editor action returns false so that its default handling still runs.
     */
    private void initQuickVin() {
        vinField = getView().findViewById(R.id.vin_textfield);
        // Uses the same length cap and all-caps filter as the VIN field, so a full VIN fits but
        // nothing longer can be typed.
        vinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.VIN_LENGTH), new InputFilter.AllCaps()});
        getView().findViewById(R.id.runScanner).setOnClickListener(v -> {
            runVhrReport();
        });
        vinField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runVhrReport();
                return true;
            }
            return false;
        });
    }

    /**
     * The plate expiration field never keeps focus: when it gains focus, focus moves to focusView
     * and a picker fills the field instead. LA and GA pick a year ("yyyy"), CO uses the
     * date-of-birth picker with its flag set to true, and all other states pick month and year
     * ("MM/yyyy").
     */
    private void addOnFocusChangeListeners() {
        vehiclePlateExpiration.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();
                view.clearFocus();
                switch (currentState) {
                    case LA:
                    case GA:
                        Utils.openSpinnerDatePicker(getActivity(), vehiclePlateExpiration, "yyyy");
                        break;
                    case CO:
                        Utils.openDateOfBirthPicker(getActivity(), vehiclePlateExpiration, true);
                        break;
                    default:
                        Utils.openSpinnerDatePicker(getActivity(), vehiclePlateExpiration, "MM/yyyy");
                }
            }
        });
    }

    /**
     * Both state fields are made non-focusable but clickable, so a tap opens the state dropdown
     * rather than the soft keyboard; both fields list the same stateDropdownFactory values.
     */
    private void onClickForState() {
        vehicleState.getEditText().setFocusable(false);
        vehicleState.getEditText().setFocusableInTouchMode(false);
        vehicleState.getEditText().setClickable(true);
        addressState.getEditText().setFocusable(false);
        addressState.getEditText().setFocusableInTouchMode(false);
        addressState.getEditText().setClickable(true);
        addressState.getEditText().setOnClickListener(v -> showPopUpList(v, stateDropdownFactory.getDropdownValues()));
        vehicleState.getEditText().setOnClickListener(v -> showPopUpList(v, stateDropdownFactory.getDropdownValues()));
    }

    /**
     * Autosave is turned on while this fragment is resumed and turned off again in onPause;
     * disableAutoSave takes true to disable it.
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
     * The street address key comes from KeysFactory for the agency state. State and country go
     * through Utils.populateStates with the state factory, and populateCountries then sets up the
     * country field again.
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
     * Does nothing unless the countries dropdown applies to the agency state. Otherwise it sets
     * the text from the JSON through the factory and installs a click handler with three outcomes.
     * An empty dictionary that is not loading shows the retry dialog, a dictionary holding values
     * opens the list, and a tap during a load does nothing. The dictionary callbacks call this
     * again so the text and handler are redone after a load.
     */
    private void populateCountries(JsonObject jsonObject, CustomInputEditTextView countryField) {
        if (countriesDropdownFactory.isStateSpecific()) {
            adjustDropdownField(countryField, !CountriesDictionary.getInstance().isEmpty(), CountriesDictionary.getInstance().isLoading(), true);
            countryField.setText(countriesDropdownFactory.getValueFromJsonObject(jsonObject));
            countryField.getEditText().setOnClickListener(v -> {
                if (CountriesDictionary.getInstance().isEmpty() && !CountriesDictionary.getInstance().isLoading()) {
                    showDisabledFieldsAlertDialog(String.valueOf(countryField.getHint()));
                } else if (!CountriesDictionary.getInstance().isEmpty()) {
                    showPopUpList(v, countriesDropdownFactory.getStringValues());
                }
            });
        }
    }

    /**
     * Both casts expect "owner" and "vehicleDetails" to be JSON objects and throw
     * ClassCastException for any other JSON type; the owner is filled before the vehicle details.
     */
    private void populateComponents() {
        JsonObject owner = (JsonObject) vehicle.get("owner");
        populateOwnerName(owner);
        populateOwnerAddress(owner);
        vehicleDetails();
    }

    private void vehicleDetails() {
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
        formDataHelper.populateUIField(vehiclePlateExpiration, KeysFactory.Companion.getPlateExpirationKey(currentState), vehicleDetails);
        formDataHelper.populateUIField(vehicleMake, "make", vehicleDetails);
        formDataHelper.populateUIField(vehicleModel, "model", vehicleDetails);
        // NHTSA make and model live in a nested "nhtsaMakeModel" object rather than directly in
        // vehicleDetails.
        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific()) {
            JsonObject nhtsaMakeModel = (JsonObject) vehicleDetails.get("nhtsaMakeModel");
            populateNhtsaMakeModel(nhtsaMakeModel);
        }
        // Color has three modes: the NCIC color dropdown when that factory applies, else the color
        // dropdown when its factory applies, else free text with the dropdown icon removed.
        // saveVehicleDetails writes "ncicColor" or "color" along the same three branches.
        if (ncicColorDropdownFactory.isStateSpecific()) {
            populateNcicColorCode(vehicleDetails);
        } else {
            formDataHelper.populateUIField(vehicleColor, "color", vehicleDetails, colorDropdownFactory);
            if (colorDropdownFactory.isStateSpecific()) {
                vehicleColor.getEditText().setFocusable(false);
                vehicleColor.getEditText().setClickable(true);
                vehicleColor.getEditText().setOnClickListener(v -> showPopUpList(v, colorDropdownFactory.getStringValues()));
            } else {
                vehicleColor.getEditText().setCompoundDrawables(null, null, null, null);
            }
        }

        formDataHelper.populateUIField(vehicleYear, "year", vehicleDetails);
        formDataHelper.populateUIField(vehicleLicensePlate, "licencePlateNo", vehicleDetails);
        Utils.populateStates(vehicleDetails, vehicleState, vehicleCountry, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(vehicleDetails, vehicleCountry);
        // CO uses the populateUIField overload with an extra true flag for the VIN; all other
        // states use the plain call.
        switch (currentState){
            case CO:
                formDataHelper.populateUIField(vehicleVIN, "vin", vehicleDetails, true);
                break;
            default:
                formDataHelper.populateUIField(vehicleVIN, "vin", vehicleDetails);
                break;
        }
        formDataHelper.populateUIField(vehicleOdometer, "odometerReading", vehicleDetails);
    }

    /**
     * Finds the dictionary by comparing the field's hint with the hint string resources, so
     * callers must pass the hint text unchanged. The country field gets its own message, while the
     * others append a generic message to the hint. Retry reloads the matching dictionary, and a
     * hint that matches none of the four only closes the dialog. The dialog cannot be cancelled
     * with back or an outside touch.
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
            if (getString(R.string.hint_nhtsa_make).equals(field)) {
                DictionaryLoader.loadDictionary(getActivity(), NhtsaMakeDictionary.getInstance());
            } else if (getString(R.string.hint_nhtsa_model).equals(field)) {
                DictionaryLoader.loadDictionary(getActivity(), NhtsaModelDictionary.getInstance());
            } else if (getString(R.string.hint_ncic_color_code).equals(field)) {
                DictionaryLoader.loadDictionary(getActivity(), NcicColorDictionary.getInstance());
            } else if (getString(R.string.hint_country).equals(field)) {
                // If the country reload is still running after loadDictionary returns, both
                // country fields show a loading note until a dictionary callback populates them
                // again.
                DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());
                if (CountriesDictionary.getInstance().isLoading()) {
                    addressCountry.setHelperText(Utils.getString("values_are_loading"));
                    vehicleCountry.setHelperText(Utils.getString("values_are_loading"));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Make is set before its TextWatcher is attached, so filling it here does not clear the saved
     * model. The model text is set next, and the model dictionary is filtered by the make so the
     * model list matches it. A retry dialog is shown for each dictionary that is empty and not
     * loading, so two dialogs can appear.
     */
    private void populateNhtsaMakeModel(JsonObject nhtsaMakeModel) {
        adjustDropdownField(vehicleNhtsaMake, !NhtsaMakeDictionary.getInstance().isEmpty(), NhtsaMakeDictionary.getInstance().isLoading());
        adjustDropdownField(vehicleNhtsaModel, !NhtsaModelDictionary.getInstance().isEmpty(), NhtsaModelDictionary.getInstance().isLoading());
        vehicleNhtsaMake.setText(nhtsaMakeDropdownFactory.getValueFromJsonObject(nhtsaMakeModel));
        vehicleNhtsaMake.getEditText().setOnClickListener(v -> showPopUpList(v, nhtsaMakeDropdownFactory.getStringValues()));
        // Any later change to the make clears the model and refilters the model dictionary by the
        // new make text; the model dropdown is enabled only when the filter leaves at least one
        // value.
        vehicleNhtsaMake.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                vehicleNhtsaModel.getText().clear();
                NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
                adjustDropdownField(vehicleNhtsaModel, !NhtsaModelDictionary.getInstance().isFilteredValuesEmpty());
            }
        });

        vehicleNhtsaModel.setText(nhtsaModelDropdownFactory.getValueFromJsonObject(nhtsaMakeModel));
        NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
        vehicleNhtsaModel.getEditText().setOnClickListener(v -> showPopUpList(v, nhtsaModelDropdownFactory.getStringValues()));
        if (NhtsaMakeDictionary.getInstance().isEmpty() && !NhtsaMakeDictionary.getInstance().isLoading()) {
            showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaMake.getHint()));
        }

        if (NhtsaModelDictionary.getInstance().isEmpty() && !NhtsaModelDictionary.getInstance().isLoading()) {
            showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaModel.getHint()));
        }
    }

    /**
     * The text comes from the NCIC factory reading vehicleDetails, a tap opens the NCIC list, and
     * an empty, idle dictionary triggers the retry dialog.
     */
    private void populateNcicColorCode(JsonObject vehicleDetails) {
        vehicleColor.setText(ncicColorDropdownFactory.getValueFromJsonObject(vehicleDetails));
        adjustDropdownField(vehicleColor, !NcicColorDictionary.getInstance().isEmpty(), NcicColorDictionary.getInstance().isLoading());
        vehicleColor.getEditText().setOnClickListener(v -> showPopUpList(v, ncicColorDropdownFactory.getStringValues()));

        if (NcicColorDictionary.getInstance().isEmpty() && !NcicColorDictionary.getInstance().isLoading()) {
            showDisabledFieldsAlertDialog(String.valueOf(vehicleColor.getHint()));
        }
    }

    /**
     * Copies each field's current text into the owner and vehicleDetails objects taken from the
     * vehicle, then hands the vehicle to the activity's form data at partyPosition.
     * Dropdown-backed fields (states, NHTSA make and model, colors, countries) pass their factory
     * along with the text; the others pass only the text. Only NY writes aptNo, and countries are
     * written only when the countries factory applies.
     */
    private void saveVehicleDetails() {
        JsonObject owner = (JsonObject) vehicle.get("owner");
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
        if (currentState == State.NY) {
            populateFieldIfExists(owner, "aptNo", aptNo.getText().toString());
        }
        populateFieldIfExists(owner, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());
        populateFieldIfExists(vehicleDetails, KeysFactory.Companion.getPlateExpirationKey(currentState), vehiclePlateExpiration.getText().toString());
        populateFieldIfExists(owner, "firstName", ownerFirstName.getText().toString());
        populateFieldIfExists(owner, "middleName", ownerMiddleName.getText().toString());
        populateFieldIfExists(owner, "lastName", ownerLastName.getText().toString());
        populateFieldIfExists(owner, "city", city.getText().toString());
        populateFieldIfExists(owner, "state", addressState.getText().toString(), stateDropdownFactory);
        populateFieldIfExists(owner, "zip", addressZip.getText().toString());
        populateFieldIfExists(owner, "phone", phone.getText().toString());
        populateFieldIfExists(owner, "email", email.getText().toString());

        populateFieldIfExists(vehicleDetails, "make", vehicleMake.getText().toString());
        populateFieldIfExists(vehicleDetails, "model", vehicleModel.getText().toString());

        if (nhtsaModelDropdownFactory.isStateSpecific() && nhtsaMakeDropdownFactory.isStateSpecific()) {
            // A new, empty nhtsaMakeModel object replaces whatever was stored there before the two
            // values are written into it.
            vehicleDetails.add("nhtsaMakeModel", new JsonObject());
            JsonObject nhtsaMakeModel = (JsonObject) vehicleDetails.get("nhtsaMakeModel");
            populateFieldIfExists(nhtsaMakeModel, "nhtsaMake", vehicleNhtsaMake.getText().toString(), nhtsaMakeDropdownFactory);
            populateFieldIfExists(nhtsaMakeModel, "nhtsaModel", vehicleNhtsaModel.getText().toString(), nhtsaModelDropdownFactory);
        }
        if (ncicColorDropdownFactory.isStateSpecific()) {
            populateFieldIfExists(vehicleDetails, "ncicColor", vehicleColor.getText().toString(), ncicColorDropdownFactory);
        } else {
            if (colorDropdownFactory.isStateSpecific()) {
                populateFieldIfExists(vehicleDetails, "color", vehicleColor.getText().toString(), colorDropdownFactory);
            } else {
                populateFieldIfExists(vehicleDetails, "color", vehicleColor.getText().toString());
            }
        }

        if (countriesDropdownFactory.isStateSpecific()) {
            populateFieldIfExists(owner, "country", addressCountry.getText().toString(), countriesDropdownFactory);
            populateFieldIfExists(vehicleDetails, "country", vehicleCountry.getText().toString(), countriesDropdownFactory);
        }

        populateFieldIfExists(vehicleDetails, "year", vehicleYear.getText().toString());
        populateFieldIfExists(vehicleDetails, "licencePlateNo", vehicleLicensePlate.getText().toString());
        populateFieldIfExists(vehicleDetails, "state", vehicleState.getText().toString(), stateDropdownFactory);
        populateFieldIfExists(vehicleDetails, "vin", vehicleVIN.getText().toString());
        populateFieldIfExists(vehicleDetails, "odometerReading", vehicleOdometer.getText().toString());

        ((CrashReportActivity) getActivity()).getFormData().saveVehicle(partyPosition, vehicle);
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.vehicle_heading));
    }

    /**
     * Swaps the quick lookup info text for the Canadian version when the configured country code
     * is Canadian; if anything throws, the default text stays.
     */
    public void setQuickVinInfo() {
        try {
            if (Utils.isCanadianUser(Settings.getInstance().getCountryCode())) {
                ((TextView) getView().findViewById(R.id.quick_vin_info)).setText(R.string.enter_the_vin_info_can);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Chooses the layout from the agency state: NY and OH have their own layouts, and all other
     * states share vehicle_info.
     */
    @Override
    protected int getResourceID() {
        int resourceID;
        switch (currentState) {
            case NY:
                resourceID = R.layout.vehicle_info_ny;
                break;
            case OH:
                resourceID = R.layout.vehicle_info_oh;
                break;
            default:
                resourceID = R.layout.vehicle_info;
        }
        return resourceID;
    }

    /**
     * Hides the keyboard, then opens the dropdown 100 ms later through a Handler on the current
     * thread, anchored to the tapped view and listing a new ArrayList copy of the values. The
     * selection comes back through onItemClick with that same view.
     */
    private void showPopUpList(View v, Object[] values) {
        hideKeyboard();
        new Handler().postDelayed(() -> {
            List valueList = new ArrayList<>(Arrays.asList(values));
            new DropdownList<String>(getActivity(), valueList, v, this).show();
        }, 100);
    }

    /**
     * A "-" entry clears the field by setting empty text. The view is the EditText passed to
     * showPopUpList, cast to TextInputEditText.
     */
    @Override
    public void onItemClick(View view, String value) {
        if (value.equals("-")) {
            value = "";
        }
        ((TextInputEditText) view).setText(value);
    }

    @Override
    public void refresh() {
        initView();
    }

    /**
     * Posts the save to a Handler on the current thread, so it runs after the current message
     * instead of inside this call.
     */
    @Override
    public void save() {
        new Handler().post(this::saveVehicleDetails);
    }

    /**
     * Needs a network connection; without one, only the no-internet dialog is shown.
     * Non-alphanumeric characters are removed and the cleaned text is written back to the field.
     * An empty entry does nothing. Three to ten characters are read as a two-character state
     * followed by the plate. Exactly VIN_LENGTH characters are sent as a VIN. Any other length
     * shows an invalid input dialog whose text depends on whether the user is Canadian.
     */
    public void runVhrReport() {
        if (!Utils.isNetworkAvailable(getContext())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
            return;
        }
        String vinString = vinField.getText().toString();
        vinString = nonAlphanumericPattern.matcher(vinString).replaceAll("");
        vinField.setText(vinString);

        if (vinString.length() == 0) {
            return;
        } else if (vinString.length() < 11 && vinString.length() > 2) {
            progressMessageDialog.show();
            String state = vinString.substring(0, 2);
            String plateNo = vinString.substring(2);
            callQuickVin(null, state, plateNo);
        } else if (vinString.length() == AppConstants.VIN_LENGTH) {
            progressMessageDialog.show();
            callQuickVin(vinString, null, null);
        } else {
            int errorMessage = Utils.isCanadianUser(Settings.getInstance().getCountryCode()) ? R.string.invalid_vin_plate_can : R.string.invalid_vin_plate_usa;
            AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getResources().getString(R.string.invalidInput), getResources().getString(errorMessage));
            alertDialog.show(getActivity().getFragmentManager(), "errorDialog");
        }
        // Moves the cursor to the end of the cleaned text in every branch except the two early
        // returns.
        vinField.setSelection(vinField.getText().length());
    }


    /**
     * The caller passes either a VIN with state and plate null, or a state and plate with the VIN
     * null; each case builds its own callback and sends one request. A VIN goes to quickVinPlate
     * with a null second argument, and a state and plate go to quickVin. Both failure handlers
     * dismiss the progress dialog before the default ErrorHandlingCallback handling runs.
     */
    private void callQuickVin(String vin, String state, final String plate) {
        if (vin != null) {
            ErrorHandlingCallback<List<Vin>> quickVinPlateCallback = new ErrorHandlingCallback<List<Vin>>(getActivity()) {
                @Override
                public void success(List<Vin> vins, Response response) {
                    // A VIN lookup uses only the first returned entry. shouldProceedAfterQV has
                    // already dismissed the progress dialog and dealt with a paused fragment or an
                    // empty result.
                    if (shouldProceedAfterQV(vins)) {
                        handleQuickPlateSuccess(vins.get(0));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progressMessageDialog.dismiss();
                    super.failure(error);
                }
            };
            API.getCrashdocsService().quickVinPlate(vin, null, quickVinPlateCallback);
        }

        if (state != null && plate != null) {
            ErrorHandlingCallback<List<Vin>> quickVinCallback = new ErrorHandlingCallback<List<Vin>>(getActivity()) {
                @Override
                public void success(List<Vin> vins, Response response) {
                    // On an empty result, the no-results dialog is shown and a blank registration
                    // carrying only the entered state and plate is still passed on with
                    // noDataFound set, so the activity receives what the user typed.
                    if (vins == null || vins.isEmpty()) {
                        progressMessageDialog.dismiss();
                        showNoVinFoundDialog();
                        VehicleDocument vehicleDocument = new VehicleRegistration();
                        vehicleDocument.setState(state);
                        vehicleDocument.setPlateNumber(plate);
                        setVehicleInfo(vehicleDocument, true);
                    } else if (vins.size() != 1 && !Utils.STATES_WITH_OLD_LAYOUT.contains(currentState)) {
                        qvState = state;
                        qvPlate = plate;
                        showFetchedVins(vins);
                    } else {
                        // On a single match, the returned document is stamped with the entered
                        // state and plate before it is passed on.
                        VehicleDocument vehicleDocument = vins.get(0);
                        vehicleDocument.setState(state);
                        vehicleDocument.setPlateNumber(plate);
                        handleQuickPlateSuccess(vehicleDocument);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    progressMessageDialog.dismiss();
                    super.failure(error);
                }
            };
            API.getCrashdocsService().quickVin(state, plate, quickVinCallback);
        }
    }

    /**
     * Sends the candidates as a parcelable list under "MULTIPLE_VINS_FETCHED" and waits for the
     * MULTI_VIN_REQUEST result.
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
     * Dismisses the progress dialog and passes the document to the activity's
     * handleQuickVinVehicle, with noDataFound telling whether the lookup found anything.
     */
    private void setVehicleInfo(VehicleDocument vehicleDocument, boolean noDataFound) {
        progressMessageDialog.dismiss();
        CrashReportActivity activity = (CrashReportActivity) getActivity();
        activity.handleQuickVinVehicle(vehicleDocument, noDataFound);
    }

    private void handleScannedVehicle(VehicleDocument vehicleDocument) {
        progressMessageDialog.dismiss();
        CrashReportActivity activity = (CrashReportActivity) getActivity();
        activity.createNewVehicleWithDocument(vehicleDocument);
    }

    /**
     * Always dismisses the progress dialog first. If the fragment is paused, it returns false and
     * does nothing more. For a null or empty result, it shows the no-results dialog, passes an
     * empty registration with noDataFound set, and also returns false.
     */
    private boolean shouldProceedAfterQV(List<Vin> vins) {
        progressMessageDialog.dismiss();
        if (this.isPaused()) {
            return false;
        }
        if (vins == null || vins.isEmpty()) {
            showNoVinFoundDialog();
            setVehicleInfo(new VehicleRegistration(), true);
            return false;
        }
        return true;
    }

    /**
     * Fills the quick lookup field with the given VIN and starts the lookup at once; the text
     * passes through the field's length and all-caps filters before runVhrReport cleans it.
     */
    public void setup(String vin) {
        vinField.setText(vin);
        runVhrReport();
    }

    private void showNoVinFoundDialog() {
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getString(R.string.no_results), getString(R.string.no_results_found));
        alertDialog.show(getActivity().getFragmentManager(), "errorDialog");
    }

    /**
     * On an OK result for the multi-VIN request, the chosen document under "VEHICLE_DOCUMENT_KEY"
     * is stamped with the saved qvState and qvPlate and passed on. onResume is called directly
     * before that, which re-enables autosave through the activity. A cancelled result from any
     * request only dismisses the progress dialog. qvState and qvPlate are cleared after every
     * result, so a later lookup cannot reuse them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.MULTI_VIN_REQUEST.getCode() && resultCode == Activity.RESULT_OK) {
            VehicleDocument vehicleDocument = null;
            if (data != null) {
                vehicleDocument = data.getParcelableExtra("VEHICLE_DOCUMENT_KEY");
                vehicleDocument.setState(qvState);
                vehicleDocument.setPlateNumber(qvPlate);
            }
            onResume();
            if (vehicleDocument != null) {
                handleQuickPlateSuccess(vehicleDocument);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            progressMessageDialog.dismiss();
        }
        qvState = null;
        qvPlate = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each key re-enables its field. Makes and colors only enable the dropdown, and models also
     * refilter by the current make text so the list matches it. Countries rerun populateCountries
     * for both country fields, which resets their text and click handlers.
     */
    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey dictionaryKey) {
        switch (dictionaryKey) {
            case MAKES: {
                adjustDropdownField(vehicleNhtsaMake, true);
                break;
            }
            case MODELS: {
                adjustDropdownField(vehicleNhtsaModel, true);
                NhtsaModelDictionary.getInstance().filterStringValues(vehicleNhtsaMake.getText().toString());
                break;
            }
            case COLORS: {
                adjustDropdownField(vehicleColor, true);
                break;
            }
            case COUNTRIES: {
                JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
                populateCountries(vehicleDetails, vehicleCountry);
                JsonObject owner = (JsonObject) vehicle.get("owner");
                populateCountries(owner, addressCountry);
                break;
            }
        }
    }

    /**
     * Each key disables its field and offers the retry dialog keyed by that field's hint, and a
     * models failure also clears the model values. Countries instead rerun populateCountries for
     * both fields and show one dialog using the vehicle country hint.
     */
    @Override
    public void onDictionaryLoadedFailure(DictionaryKey key) {
        switch (key) {
            case MAKES: {
                adjustDropdownField(vehicleNhtsaMake, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaMake.getHint()));
                break;
            }
            case MODELS: {
                NhtsaModelDictionary.getInstance().clearValues();
                adjustDropdownField(vehicleNhtsaModel, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleNhtsaModel.getHint()));
                break;
            }
            case COLORS: {
                adjustDropdownField(vehicleColor, false);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleColor.getHint()));
                break;
            }
            case COUNTRIES: {
                JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
                populateCountries(vehicleDetails, vehicleCountry);
                JsonObject owner = (JsonObject) vehicle.get("owner");
                populateCountries(owner, addressCountry);
                showDisabledFieldsAlertDialog(String.valueOf(vehicleCountry.getHint()));
                break;
            }
        }
    }

}
