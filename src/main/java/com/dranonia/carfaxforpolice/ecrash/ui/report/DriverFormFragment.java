/*
 * Shows and edits one driver of a crash report: the agency's state is read once at construction,
 * and it picks the layout, field formats and which dropdown factories apply. initView finds the
 * views, fetches the driver JSON for the current party position from CrashReportActivity, and
 * fills each field from its "nameAndAddress" and "license" sub-objects. Dropdown fields open a
 * DropdownList whose choice comes back through onItemClick. save writes every field back into the
 * same JSON objects and hands the driver to the activity's form data. A static listener slot on
 * DictionaryLoader routes country dictionary load results back here so both country fields can be
 * rebuilt.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.inputfilters.RegexTextWatcher;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.DropdownList;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.OnPopUpListItemClick;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.CountriesDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryKey;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.OnDictionaryLoadedListener;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DriverLicenseClassFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.EyeColorDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.GenderDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.RaceDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries.CountryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

public class DriverFormFragment extends BaseFragment
        implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {

    /**
     * Driver record shared with the activity's form data; populate reads from it and saveDriver
     * writes into its sub-objects in place before passing it back.
     */
    private JsonObject driver;
    /**
     * Index of the party being edited, read from the activity on every initView and reused when
     * saving.
     */
    private int partyPosition;
    private CustomInputEditTextView firstName;
    private CustomInputEditTextView middleName;
    private CustomInputEditTextView lastName;
    private CustomInputEditTextView streetAddress;
    private CustomInputEditTextView city;
    private CustomInputEditTextView state;
    private CustomInputEditTextView country;
    private CustomInputEditTextView driversState;
    private CustomInputEditTextView driversCountry;
    private CustomInputEditTextView phone;
    private CustomInputEditTextView email;
    private CustomInputEditTextView altPhone;
    private CustomInputEditTextView driversClass;
    private CustomInputEditTextView race;
    private CustomInputEditTextView sex;
    private CustomInputEditTextView driversLicenseNumber;
    private CustomInputEditTextView hair;
    private CustomInputEditTextView eyes;
    private CustomInputEditTextView height;
    private CustomInputEditTextView weight;
    private CustomInputEditTextView zip;
    private CustomInputEditTextView dateOfBirth;
    private CustomInputEditTextView aptNo;
    /**
     * Focus sink: date of birth and height hand focus here so they never stay focused and their
     * pickers can open again on the next tap.
     */
    private View focusView;


    /**
     * Field initializers run when the fragment is constructed, so the agency state and every
     * factory below stay fixed for this instance even if Settings changes later; State.valueOf
     * throws IllegalArgumentException when the stored name matches no State constant.
     */
    String stateName = Settings.getInstance().getAgencyState();
    State currentState = State.valueOf(stateName);
    private DriverLicenseClassFactory  driverLicenseClassFactory = new DriverLicenseClassFactory(currentState);
    private StateDropdownFactory stateDropdownFactory =  new StateDropdownFactory(currentState);
    private CountryDropdownFactory countriesDropdownFactory =  new CountryDropdownFactory(currentState);
    private GenderDropdownFactory genderDropdownFactory =  new GenderDropdownFactory(currentState);
    private RaceDropdownFactory raceDropdownFactory =  new RaceDropdownFactory(currentState);
    private EyeColorDropdownFactory eyeColorDropdownFactory =  new EyeColorDropdownFactory(currentState);


    public static DriverFormFragment newInstance() {
        return new DriverFormFragment();
    }

    private FormDataHelper formDataHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh helper per fragment instance, used for every populateUIField call; it is created
        // here so it exists before initView runs.
        formDataHelper = new FormDataHelper();
    }

    @Override
    protected void initView() {
        // initComponents needs getView(), so this must run only after the layout from
        // getResourceID has been inflated.
        setTitle();
        initComponents(getView());

        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        driver = ((CrashReportActivity) getActivity()).getFormData().getDriver(partyPosition);

        // With no driver at this position the fragment leaves the back stack and skips population,
        // listeners and dropdown wiring.
        if (driver == null) {
            getFragmentManager().popBackStack();
            return;
        }

        afterInit();
    }

    /**
     * Order matters: fields are filled first, and only then are the focus listeners and state
     * click handlers attached.
     */
    private void afterInit(){
        populateComponents();
        addOnFocusChangeListeners();
        onClickForState();
    }

    private void initComponents(View view) {
        firstName =  view.findViewById(R.id.firstName_editText);

        middleName =  view.findViewById(R.id.middle_editText);
        FieldsUtils.prepareMiddleNameField(currentState, middleName);

        lastName =  view.findViewById(R.id.lastName_editText);

        streetAddress = view.findViewById(R.id.street_editText);

        city = view.findViewById(R.id.city_editText);

        state =  view.findViewById(R.id.state_editText);

        country =  view.findViewById(R.id.country_editText);

        zip =  view.findViewById(R.id.zip_editText);
        FieldsUtils.prepareZipField(currentState, zip, getString(R.string.zip_format));

        altPhone = view.findViewById(R.id.alternate_phone_editText);

        phone = view.findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));

        email = view.findViewById(R.id.email_editText);

        driversLicenseNumber = view.findViewById(R.id.license_number_edittext);
        // driversState is assigned only further down, so this passes its text when the field
        // already holds a view from an earlier initComponents call, and an empty string when it is
        // still null.
        FieldsUtils.prepareDriverLicenseNumberField(currentState, driversLicenseNumber, driversState != null ? driversState.getText().toString() : "");

        driversState = view.findViewById(R.id.state_license_editText);

        driversCountry = view.findViewById(R.id.country_license_editText);

        driversClass = view.findViewById(R.id.class_editText);

        race = view.findViewById(R.id.race_editText);

        sex = view.findViewById(R.id.sex_editText);

        hair = view.findViewById(R.id.hair_editText);

        eyes = view.findViewById(R.id.eyes_editText);

        height = view.findViewById(R.id.height_editText);

        weight = view.findViewById(R.id.weight_editText);

        dateOfBirth = view.findViewById(R.id.dob_edittext);

        // Only the NY layout has an apartment field, so aptNo stays null for every other state.
        if(currentState == State.NY) aptNo = getView().findViewById(R.id.aptno_editText);

        focusView = view.findViewById(R.id.focusView);

        // The alternate phone field is shown only for CA, KS, GA, MA and NJ; every other state
        // hides it and takes no layout space.
        switch (currentState) {
            case CA:
            case KS:
            case GA:
            case MA:
            case NJ:
                altPhone.setVisibility(View.VISIBLE);
                break;
            default:
                altPhone.setVisibility(View.GONE);
                break;
        }

        adjustWeightField();

        // This is a static slot, so whichever fragment ran initComponents last receives the
        // dictionary callbacks below.
        DictionaryLoader.onDictionaryLoadedListener = this;
    }

    /**
     * Both state fields become click-only: with focus disabled the keyboard never opens, and a tap
     * shows the state list, whose choice is written back by onItemClick.
     */
    private void onClickForState() {
        state.getEditText().setFocusable(false);
        state.getEditText().setClickable(true);
        driversState.getEditText().setFocusable(false);
        driversState.getEditText().setClickable(true);

        state.getEditText().setOnClickListener(v -> showPopUpList(v, stateDropdownFactory.getDropdownValues()));
        driversState.getEditText().setOnClickListener(v -> showPopUpList(v, stateDropdownFactory.getDropdownValues()));
    }

    /**
     * Hides the keyboard first, then waits 100 ms before building the list, so the popup is
     * anchored after the keyboard has started to close. The values are copied into a new ArrayList
     * because DropdownList takes a list, and this fragment is passed as the click callback.
     */
    private void showPopUpList(View v, Object[] dropdownStringValues) {
        hideKeyboard();
        new Handler().postDelayed(() -> {
            ArrayList list = new ArrayList(Arrays.asList(dropdownStringValues));
            DropdownList dropdownList = new DropdownList(getActivity(), list, v, this);
            dropdownList.show();
        }, 100);
    }

    /**
     * Widens the right padding of the inner EditText by 48dp so typed text stops short of whatever
     * the layout draws at that edge; it returns early when the wrapper has no inner EditText.
     */
    private void adjustWeightField(){
        EditText editText = weight.getEditText();

        if(editText == null) {
            return;
        }

        editText.setPadding(editText.getPaddingLeft(),
                editText.getPaddingTop(),
                editText.getPaddingRight() + (int)getResources().getDimension(R.dimen.dimen_48dp),
                editText.getPaddingBottom());
    }

    private void addOnFocusChangeListeners() {
        // Gaining focus moves it to focusView and clears it on the field, so the picker opens once
        // per tap and the field never takes keyboard input.
        dateOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();
                v.clearFocus();
                Utils.openDateOfBirthPicker(getActivity(), dateOfBirth, false);
            }
        });

        height.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();
                v.clearFocus();
                openHeightSelector();
            }
        });

    }

    /**
     * Builds a feet and inches dialog bounded to 3 to 7 feet and 0 to 11 inches, with no
     * wrap-around at either end.
     */
    private void openHeightSelector() {
        Utils.makeKeyboardInvisible(getActivity());
        View heightPickerView = LayoutInflater.from(getActivity()).inflate(R.layout.height_picker_dialog_layout, null);
        NumberPicker feetPicker = heightPickerView.findViewById(R.id.feet);
        NumberPicker inchesPicker = heightPickerView.findViewById(R.id.inch);

        // The current text is split on single spaces; only when that gives exactly four tokens, as
        // text formatted by height_format_string can, are the first and third parsed as feet and
        // inches. Any other shape leaves the pickers at their defaults.
        String[] heightValues = height.getText().toString().split(" ");

        feetPicker.setMaxValue(7);
        feetPicker.setMinValue(3);
        feetPicker.setWrapSelectorWheel(false);

        inchesPicker.setMaxValue(11);
        inchesPicker.setMinValue(0);
        inchesPicker.setWrapSelectorWheel(false);

        if(heightValues.length == 4) {
            feetPicker.setValue(Integer.parseInt(heightValues[0]));
            inchesPicker.setValue(Integer.parseInt(heightValues[2]));
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hint_height)
                .setView(heightPickerView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK writes the chosen feet and inches through height_format_string, which
                        // is also the shape the split above expects when the dialog reopens.
                        height.setText(getString(R.string.height_format_string, feetPicker.getValue(), inchesPicker.getValue()));
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * The street address key varies by state through KeysFactory, while the other address fields
     * use fixed keys; state and country are filled together by Utils.populateStates.
     */
    private void populateAddress(JsonObject nameAndAddress){
        formDataHelper.populateUIField(aptNo, "aptNo", nameAndAddress);
        formDataHelper.populateUIField(streetAddress, KeysFactory.Companion.getStreetAddressKey(currentState), nameAndAddress);
        formDataHelper.populateUIField(altPhone, "alternatePhone", nameAndAddress);
        formDataHelper.populateUIField(city, "city", nameAndAddress);
        Utils.populateStates(nameAndAddress, state, country, formDataHelper, stateDropdownFactory,currentState);
        populateCountries(nameAndAddress, country);
        formDataHelper.populateUIField(zip, "zip", nameAndAddress);
        formDataHelper.populateUIField(phone, "phone", nameAndAddress);
        formDataHelper.populateUIField(email, "email", nameAndAddress);
    }

    private void populateName(JsonObject nameAndAddress){
        formDataHelper.populateUIField(firstName, "firstName", nameAndAddress);
        formDataHelper.populateUIField(middleName, "middleName", nameAndAddress);
        formDataHelper.populateUIField(lastName, "lastName", nameAndAddress);
    }

    /**
     * Both sub-objects are cast directly, so the driver must hold JSON objects under
     * "nameAndAddress" and "license".
     */
    private void populateComponents() {
        JsonObject nameAndAddress = (JsonObject) driver.get("nameAndAddress");

        populateName(nameAndAddress);

        populateAddress(nameAndAddress);

        JsonObject license = (JsonObject) driver.get("license");

        populateDriversLicense(license);
    }

    /**
     * Does nothing unless the country factory is state-specific. The field is enabled or disabled
     * from the CountriesDictionary state, and the tap handler picks one of three outcomes: empty
     * and not loading shows the retry dialog, non-empty shows the list, and empty while still
     * loading ignores the tap.
     */
    private void populateCountries(JsonObject nameAndAddress, CustomInputEditTextView countriesInput) {

        if(countriesDropdownFactory.isStateSpecific()){
            Utils.adjustDropdownField(countriesInput,
                    !CountriesDictionary.getInstance().isEmpty(),
                    CountriesDictionary.getInstance().isLoading(),
                    true);

            countriesInput.setText(countriesDropdownFactory.getValueFromJsonObject(nameAndAddress));
            countriesInput.getEditText().setOnClickListener(v -> {
                if(CountriesDictionary.getInstance().isEmpty() && !CountriesDictionary.getInstance().isLoading()){
                    showDisabledFieldsAlertDialog(String.valueOf(countriesInput.getHint()));
                }else if(!CountriesDictionary.getInstance().isEmpty()){
                    showPopUpList(v, countriesDropdownFactory.getStringValues());
                }
            });
        }
    }

    /**
     * Like the state fields, the license class becomes click-only and opens the class factory's
     * values.
     */
    private void populateDriverLicenseClass() {
        driversClass.getEditText().setFocusable(false);
        driversClass.getEditText().setClickable(true);

        driversClass.getEditText().setOnClickListener(v -> showPopUpList(v, driverLicenseClassFactory.getStringValues()));
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Retry reloads the countries dictionary
     * only when the hint passed in equals the hint_country string; if loading has started, both
     * the address and license country fields show a loading helper text until the load callback
     * arrives.
     */
    private void showDisabledFieldsAlertDialog(String hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCancelable(false);

        builder.setMessage(getString(R.string.countries_values_not_available));

        builder.setNegativeButton(
                R.string.cancel,
                (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(
                R.string.retry,
                (dialog, which) -> {
                    dialog.dismiss();

                    if(getString(R.string.hint_country).equals(hint)){
                        DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());

                        if(CountriesDictionary.getInstance().isLoading()){
                            country.setHelperText(Utils.getString("values_are_loading"));
                            driversCountry.setHelperText(Utils.getString("values_are_loading"));
                        }
                    }
                });
        builder.create().show();
    }

    private void populateDriversLicense(JsonObject license) {
            populateDriversLicenseDetails(license);
            populateDriversDetails(license);
    }

    /**
     * Race, sex and eyes follow the same rule: when their factory is state-specific the field
     * becomes a click-only dropdown, otherwise its compound drawables are cleared and it stays a
     * plain text field.
     */
    private void populateDriversDetails(JsonObject license){
        formDataHelper.populateUIField(hair, "hair",  license);
        formDataHelper.populateUIField(race, "race", license, raceDropdownFactory);

        if(raceDropdownFactory.isStateSpecific()){
            race.getEditText().setFocusable(false);
            race.getEditText().setClickable(true);
            race.getEditText().setOnClickListener(v -> showPopUpList(v, raceDropdownFactory.getStringValues()));
        }else{
            race.getEditText().setCompoundDrawables(null, null, null, null);
        }

        formDataHelper.populateUIField(sex, "gender", license, genderDropdownFactory);

        if(genderDropdownFactory.isStateSpecific()){
            sex.getEditText().setFocusable(false);
            sex.getEditText().setClickable(true);
            sex.getEditText().setOnClickListener(v -> showPopUpList(v, genderDropdownFactory.getStringValues()));
        }else{
            sex.getEditText().setCompoundDrawables(null, null, null, null);
        }

        // CO keeps height as two keys, "heightFeet" and "heightInches", while every other state
        // stores it as one "height" string; saveDriver mirrors this split.
        switch (currentState){
            case CO:
                formDataHelper.populateHeight(height, license, "heightFeet", "heightInches");
                break;
            default:
                formDataHelper.populateUIField(height, "height", license);
                break;
        }

        formDataHelper.populateUIField(eyes, "eyes", license, eyeColorDropdownFactory);

        if(eyeColorDropdownFactory.isStateSpecific()){
            eyes.getEditText().setFocusable(false);
            eyes.getEditText().setClickable(true);
            eyes.getEditText().setOnClickListener(v -> showPopUpList(v, eyeColorDropdownFactory.getStringValues()));
        }else{
            eyes.getEditText().setCompoundDrawables(null, null, null, null);
        }

        formDataHelper.populateUIWeightField(weight, "weight", license);

        formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", license);
    }

    private void populateDriversLicenseDetails(JsonObject license){
        formDataHelper.populateUIField(driversLicenseNumber, KeysFactory.Companion.getDriverLicenseNumberKey(currentState), license);
        // The license number field gets a RegexTextWatcher for digits and hyphens, for example
        // "12-345"; Utils.populateDriverLicenseState receives it together with the license state
        // and country fields.
        Utils.populateDriverLicenseState(license, driversState, driversCountry, driversLicenseNumber, formDataHelper, stateDropdownFactory,currentState, new RegexTextWatcher(driversLicenseNumber.getEditText(), "([0-9]|-)*"));
        populateCountries(license, driversCountry);
        formDataHelper.populateUIField(driversClass, "class", license, driverLicenseClassFactory);

        // A state-specific class factory turns the class field into a dropdown; otherwise its
        // compound drawables are cleared.
        if(driverLicenseClassFactory.isStateSpecific()){
            populateDriverLicenseClass();
        }else{
            driversClass.getEditText().setCompoundDrawables(null, null, null, null);
        }

    }

    /**
     * Each value goes back into the same JSON objects it was read from. Dropdown-backed fields
     * pass their factory so the displayed text can be stored through it, and aptNo is written only
     * for NY, the one layout where it exists.
     */
    private void saveDriver() {
        JsonObject nameAndAddress = (JsonObject) driver.get("nameAndAddress");
        JsonObject license = (JsonObject) driver.get("license");
        if(currentState == State.NY) Utils.populateFieldIfExists(nameAndAddress, "aptNo", aptNo.getText().toString());
        Utils.populateFieldIfExists(license, KeysFactory.Companion.getDriverLicenseNumberKey(currentState), driversLicenseNumber.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "alternatePhone", altPhone.getText().toString());

        // For CO, height is split back into feet and inches and weight is stored as typed. For
        // other states a non-empty weight gets " lb" appended, so "180" is stored as "180 lb",
        // while an empty value stays empty.
        switch (currentState){
            case CO:
                Utils.populateHeight(license, "heightFeet", "heightInches", height.getText().toString());
                Utils.populateFieldIfExists(license, "weight", weight.getText().toString());
                break;
            default:
                String weightValue = weight.getText().toString();
                Utils.populateFieldIfExists(license, "weight", !TextUtils.isEmpty(weightValue) ? weightValue + " lb" : weightValue);
                Utils.populateFieldIfExists(license, "height", height.getText().toString());
                break;
        }

        Utils.populateFieldIfExists(nameAndAddress, "firstName", firstName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "middleName", middleName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "lastName", lastName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "city", city.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "state", state.getText().toString(), stateDropdownFactory);
        Utils.populateFieldIfExists(nameAndAddress, "country", country.getText().toString(), countriesDropdownFactory);
        Utils.populateFieldIfExists(nameAndAddress, "zip", zip.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "phone", phone.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "email", email.getText().toString());

        Utils.populateFieldIfExists(license, "state", driversState.getText().toString(), stateDropdownFactory);
        Utils.populateFieldIfExists(license, "country", driversCountry.getText().toString(), countriesDropdownFactory);
        Utils.populateFieldIfExists(license, "class", driversClass.getText().toString(), driverLicenseClassFactory);
        Utils.populateFieldIfExists(license, "race", race.getText().toString(), raceDropdownFactory);
        Utils.populateFieldIfExists(license, "gender", sex.getText().toString(), genderDropdownFactory);
        Utils.populateFieldIfExists(license, "hair", hair.getText().toString());

        // Eyes is stored through its factory only when that factory is state-specific, matching
        // how it was populated; other dropdown fields always pass their factory.
        if(eyeColorDropdownFactory.isStateSpecific()){
            Utils.populateFieldIfExists(license, "eyes", eyes.getText().toString(), eyeColorDropdownFactory);
        }else{
            Utils.populateFieldIfExists(license, "eyes", eyes.getText().toString());
        }

        Utils.populateFieldIfExists(license, "dateOfBirth", dateOfBirth.getText().toString());

        ((CrashReportActivity) getActivity()).getFormData().saveDriver(partyPosition, driver);
    }

    @Override
    public void onResume() {
        // Auto-save is turned on while this fragment is visible and turned off again in onPause.
        super.onResume();
        ((CrashReportActivity) getActivity()).disableAutoSave(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CrashReportActivity) getActivity()).disableAutoSave(true);
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle("Driver");
    }

    /**
     * Returns null, so this fragment has no tag.
     */
    @Override
    protected String getFragmentTag() {
        return null;
    }

    /**
     * NY and CO have their own layouts; every other state uses the shared driver form.
     */
    @Override
    protected int getResourceID() {
        if(currentState == State.NY) return R.layout.driver_ny_form;
        if(currentState == State.CO) return R.layout.driver_co_form;
        return R.layout.driver_form;
    }

    /**
     * v is the inner edit text the popup was anchored to, which is why the cast holds. Picking "-"
     * clears the field rather than storing a dash.
     */
    @Override
    public void onItemClick(View v, String selected) {
        String content = selected.equals("-") ? "" : selected;
        ((TextInputEditText)v).setText(content);
    }

    /**
     * Posting to a Handler on the current looper defers saveDriver to a later pass of the message
     * queue instead of running it inside the caller.
     */
    @Override
    public void save() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                saveDriver();
            }
        });
    }

    /**
     * Re-runs the whole setup: views are found again, the driver is refetched for the current
     * party position, and listeners and the dictionary listener slot are reassigned.
     */
    @Override
    public void refresh() {
        initView();
    }

    /**
     * Once countries load, both country fields are rebuilt so they become enabled and their tap
     * handlers show the new list.
     */
    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey key) {
        switch (key) {
            case COUNTRIES:
                populateCountries((JsonObject) driver.get("nameAndAddress"), country);
                populateCountries((JsonObject) driver.get("license"), driversCountry);
                break;
        }
    }

    /**
     * On failure both country fields are still rebuilt to reflect the empty dictionary, then the
     * retry dialog is shown with the address country hint, so its retry button reloads the
     * dictionary.
     */
    @Override
    public void onDictionaryLoadedFailure(DictionaryKey key) {
        switch (key) {
            case COUNTRIES:
                populateCountries((JsonObject) driver.get("nameAndAddress"), country);
                populateCountries((JsonObject) driver.get("license"), driversCountry);
                showDisabledFieldsAlertDialog(String.valueOf(country.getHint()));
                break;
        }
    }
}
