/*
 * Edits one passenger of the current party in the crash report that CrashReportActivity holds. The
 * passenger's index arrives as a SelectedPassenger. initView uses it to find the passenger's
 * JsonObject in the party's passenger array, then afterInit fills the fields and wires the
 * dropdown pop-ups. savePassenger writes the field text back into that same JsonObject and hands
 * the array back to the form data. overrideForm and refreshPassengerData merge scanned license
 * data into this or a new passenger and run afterInit again. The country dropdown depends on
 * CountriesDictionary, whose load results come back through the dictionary-loaded callbacks.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Saveable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.StateDropdownValuesHelper;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.DropdownList;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.OnPopUpListItemClick;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.CountriesDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryKey;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.OnDictionaryLoadedListener;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.GenderDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries.CountryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Business logic of passenger's tab
 */
public class DefaultPassengerFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {
    /**
     * Text fields bound in initComponents and read directly by savePassenger.
     */
    private CustomInputEditTextView firstName;
    private CustomInputEditTextView middleName;
    private CustomInputEditTextView lastName;
    private CustomInputEditTextView streetAddress;
    private CustomInputEditTextView city;
    private CustomInputEditTextView country;
    private CustomInputEditTextView state;
    private CustomInputEditTextView zip;
    private CustomInputEditTextView phone;
    private CustomInputEditTextView email;
    /**
     * Bound only when the agency state is NY, the only case that inflates the NY layout; otherwise
     * it stays null.
     */
    private CustomInputEditTextView aptNo;
    private CustomInputEditTextView sex;
    private CustomInputEditTextView dateOfBirth;
    /**
     * Takes focus away from the date-of-birth field so that field can open a picker instead of
     * holding focus.
     */
    private View focusView;

    /**
     * Field initializers run once per instance, so the agency state is fixed when the fragment is
     * built; State.valueOf throws if the stored name matches no State constant.
     */
    String stateName = Settings.getInstance().getAgencyState();
    State currentState = State.valueOf(stateName);
    private StateDropdownFactory stateDropdownFactory = new StateDropdownFactory(currentState);
    private CountryDropdownFactory countriesDropdownFactory = new CountryDropdownFactory(currentState);
    private GenderDropdownFactory genderDropdownFactory = new GenderDropdownFactory(currentState);
    /**
     * The state factory's values as strings, reordered by the helper for the agency state and
     * computed once for the pop-up list.
     */
    private final Object[] stateDropdownValues = StateDropdownValuesHelper.Companion.getStateDropdownValuesInCorrectOrder(stateName, Arrays.stream(stateDropdownFactory.getDropdownValues()).map(e -> e.toString()).collect(Collectors.toList()));

    /**
     * Arguments key under which the selected passenger survives re-creation.
     */
    private static final String SELECTED_PASSENGER = "selected_passenger";
    protected SelectedPassenger selectedPassenger;
    /**
     * passengerPosition indexes passengerArray; partyPosition comes from the activity and picks
     * which party's passengers are edited.
     */
    protected int passengerPosition, partyPosition;
    protected JsonArray passengerArray;
    /**
     * The element taken from passengerArray; savePassenger reads its child objects and writes into
     * them before the whole array is handed back to the form data.
     */
    protected JsonObject passenger;
    FormDataHelper formDataHelper;

    /**
     * If the parcelable is not a SelectedPassenger, the cast failure is swallowed and
     * selectedPassenger stays null, so initView later throws IllegalStateException.
     */
    DefaultPassengerFormFragment(Parcelable passenger) {
        try {
            this.selectedPassenger = (SelectedPassenger) passenger;
        } catch (Exception e) {}
        // Kept in the arguments too, so the fragment the system re-creates (no-argument
        // constructor) after a configuration change edits the same passenger.
        Bundle arguments = new Bundle();
        arguments.putParcelable(SELECTED_PASSENGER, selectedPassenger);
        setArguments(arguments);
    }

    /**
     * selectedPassenger is restored from the arguments in onCreate.
     */
    public DefaultPassengerFormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value in the arguments replaces whatever the constructor set.
        if (getArguments() != null) selectedPassenger = getArguments().getParcelable(SELECTED_PASSENGER);
        formDataHelper = new FormDataHelper();
        showFetchedFieldsDialog("PASSENGER_FETCHED_FIELDS", null);
    }

    @Override
    protected void initView() {
        initComponents(getView());
        if (selectedPassenger == null)
            throw new IllegalStateException("Selected passenger is not provided");

        // Both casts require the hosting activity to be a CrashReportActivity.
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        passengerPosition = selectedPassenger.getIndex();
        passengerArray = ((CrashReportActivity) getActivity()).getFormData().getPassenger(partyPosition);

        // The index must fall inside the party's passenger array and hold no JSON null. Otherwise
        // the fragment pops itself and afterInit never runs, so the fields stay unpopulated and no
        // listeners are attached.
        if (passengerArray != null && passengerArray.size() > passengerPosition && passengerArray.get(passengerPosition) != null && !passengerArray.get(passengerPosition).isJsonNull()) {
            passenger = (JsonObject) passengerArray.get(passengerPosition);

        } else {
            getFragmentManager().popBackStack();
            return;
        }
        afterInit();
    }

    /**
     * Runs from initView and again after each license refresh; the click and focus listeners it
     * sets replace the earlier ones rather than stacking.
     */
    protected void afterInit() {
        setTitle();
        populateComponents();
        onClickForState();
        addOnFocusChangeListeners();
    }

    private void initComponents(View view) {
        firstName = view.findViewById(R.id.firstName_editText);
        middleName = view.findViewById(R.id.middle_editText);
        // The middle name, zip and phone fields are adjusted for the agency state as soon as they
        // are bound, before any value is filled in.
        FieldsUtils.prepareMiddleNameField(currentState, middleName);
        lastName = view.findViewById(R.id.lastName_editText);
        streetAddress = view.findViewById(R.id.street_editText);
        city = view.findViewById(R.id.city_editText);
        state = view.findViewById(R.id.state_editText);
        country = view.findViewById(R.id.country_editText);
        zip = view.findViewById(R.id.zip_editText);
        FieldsUtils.prepareZipField(currentState, zip, getString(R.string.zip_format));

        phone = view.findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));
        email = view.findViewById(R.id.email_editText);
        sex = view.findViewById(R.id.sex_editText);
        dateOfBirth = view.findViewById(R.id.dob_edittext);
        focusView = view.findViewById(R.id.focusView);
        if (currentState == State.NY) {
            aptNo = view.findViewById(R.id.aptno_editText);
        }
        // DictionaryLoader holds a single static listener, so the most recently initialized
        // fragment receives dictionary results.
        DictionaryLoader.onDictionaryLoadedListener = this;
    }

    private void onClickForState() {
        // Making the field non-focusable means a tap runs the click listener and opens the list
        // instead of the keyboard.
        state.getEditText().setFocusable(false);
        state.getEditText().setClickable(true);
        state.getEditText().setOnClickListener(v -> showPopUpList(v, stateDropdownValues));
    }

    /**
     * Hides the keyboard, then builds and shows the list 100 ms later on the calling thread's
     * looper; the chosen item comes back through onItemClick with the same anchor view.
     */
    private void showPopUpList(View view, Object[] values) {
        hideKeyboard();
        new Handler().postDelayed(() -> {
            final ArrayList<Object> dropdownList = new ArrayList<>(Arrays.asList(values));
            final DropdownList droplist = new DropdownList(getActivity(), dropdownList, view, this);
            droplist.show();
        }, 100);
    }

    /**
     * Auto-save is on only while this form is resumed and is switched off again in onPause.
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

    private void addOnFocusChangeListeners() {
        // On focus, the field hands focus to focusView and clears its own before the picker opens,
        // so the field is unfocused again and the next tap fires this listener once more.
        dateOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();
                v.clearFocus();
                Utils.openFullDatePicker(getActivity(), dateOfBirth, false);
            }
        });
    }

    /**
     * PA keeps license details inside nameAndAddress; other states keep them under "license". A
     * missing member gives null.
     */
    private JsonObject getPassengerLicenseInfoPath() {
        return currentState == State.PA ? (JsonObject) passenger.get("nameAndAddress") : (JsonObject) passenger.get("license");
    }

    /**
     * populateComponents passes nameAndAddress here, so address, phone and email are read from
     * that object; states are filled before countries.
     */
    private void populateAddress(JsonObject licensePath) {
        formDataHelper.populateUIField(aptNo, "aptNo", licensePath);
        formDataHelper.populateUIField(streetAddress, KeysFactory.Companion.getStreetAddressKey(currentState), licensePath);
        formDataHelper.populateUIField(city, "city", licensePath);
        Utils.populateStates(licensePath, state, country, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(licensePath);
        formDataHelper.populateUIField(zip, "zip", licensePath);
        formDataHelper.populateUIField(phone, "phone", licensePath);
        formDataHelper.populateUIField(email, "email", licensePath);
    }

    private void populateName(JsonObject passenger) {
        formDataHelper.populateUIField(firstName, "firstName", passenger);
        formDataHelper.populateUIField(middleName, "middleName", passenger);
        formDataHelper.populateUIField(lastName, "lastName", passenger);
    }

    private void populateComponents() {
        // Guards the case where initView found no usable passenger.
        if (passenger == null) return;
        JsonObject nameAndAddress = (JsonObject) passenger.get("nameAndAddress");
        populateName(nameAndAddress);
        populateAddress(nameAndAddress);
        populateDriversLicense(getPassengerLicenseInfoPath());
    }

    private void populateDriversLicense(JsonObject licensePath) {
        populateDriversDetails(licensePath);
    }

    private void populateDriversDetails(JsonObject licensePath) {
        // Gender is filled through the gender factory. A state-specific list makes the field a
        // tap-to-pick dropdown; otherwise the dropdown icon is removed and the field stays free
        // text.
        formDataHelper.populateUIField(sex, "gender", licensePath, genderDropdownFactory);
        if (genderDropdownFactory.isStateSpecific()) {
            sex.getEditText().setFocusable(false);
            sex.getEditText().setClickable(true);
            sex.getEditText().setOnClickListener(v -> showPopUpList(v, genderDropdownFactory.getStringValues()));
        } else {
            sex.getEditText().setCompoundDrawables(null, null, null, null);
        }
        // PA uses the overload that takes an extra true flag; every other state uses the default.
        switch (currentState) {
            case PA:
                formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", licensePath, true);
                break;
            default:
                formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", licensePath);
        }
    }

    /**
     * Does nothing unless the country dropdown is state-specific. A tap shows the retry dialog
     * when the dictionary is empty and not loading, shows the list when it has values, and does
     * nothing while it is still loading with no values.
     */
    private void populateCountries(JsonObject licensePath) {
        if (countriesDropdownFactory.isStateSpecific()) {
            Utils.adjustDropdownField(country, !CountriesDictionary.getInstance().isEmpty(), CountriesDictionary.getInstance().isLoading(), true);
            country.setText(countriesDropdownFactory.getValueFromJsonObject(licensePath));

            country.getEditText().setOnClickListener(v -> {
                if (CountriesDictionary.getInstance().isEmpty() && !CountriesDictionary.getInstance().isLoading()) {
                    showDisabledFieldsAlertDialog(String.valueOf(country.getHint()));
                } else if (!CountriesDictionary.getInstance().isEmpty()) {
                    showPopUpList(v, countriesDropdownFactory.getStringValues());
                }
            });
        }
    }

    /**
     * Requires that initView found the passenger. Writes go into nameAndAddress and the license
     * object (the same object for PA), then the whole array is handed back. aptNo is written only
     * for NY and country only when its dropdown is state-specific, matching what was bound and
     * shown.
     */
    protected void savePassenger() {
        JsonObject nameAndAddress = (JsonObject) passenger.get("nameAndAddress");
        JsonObject licensePath = getPassengerLicenseInfoPath();
        if (currentState == State.NY) {
            Utils.populateFieldIfExists(nameAndAddress, "aptNo", aptNo.getText().toString());
        }
        Utils.populateFieldIfExists(nameAndAddress, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "firstName", firstName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "middleName", middleName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "lastName", lastName.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "city", city.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "state", state.getText().toString(), stateDropdownFactory);
        if (countriesDropdownFactory.isStateSpecific())
            Utils.populateFieldIfExists(nameAndAddress, "country", country.getText().toString(), countriesDropdownFactory);
        Utils.populateFieldIfExists(nameAndAddress, "zip", zip.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "phone", phone.getText().toString());
        Utils.populateFieldIfExists(nameAndAddress, "email", email.getText().toString());

        Utils.populateFieldIfExists(licensePath, "dateOfBirth", dateOfBirth.getText().toString());
        Utils.populateFieldIfExists(licensePath, "gender", sex.getText().toString(), genderDropdownFactory);
        ((CrashReportActivity) getActivity()).getFormData().savePassenger(partyPosition, passengerArray);
    }

    /**
     * Non-cancelable; Retry reloads only when the hint is the country hint, and the outcome
     * arrives through the dictionary-loaded callbacks.
     */
    private void showDisabledFieldsAlertDialog(String hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.countries_values_not_available));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            dialog.dismiss();
            if (getString(R.string.hint_country).equals(hint)) {
                DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());
                if (CountriesDictionary.getInstance().isLoading())
                    country.setHelperText(Utils.getString("values_are_loading"));
            }
        });
        builder.create().show();
    }

    @Override
    protected String getFragmentTag() {
        // This fragment reports no tag.
        return null;
    }

    /**
     * The title uses a 1-based number, e.g. index 0 shows as passenger 1.
     */
    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(this.getString(R.string.passenger_header, passengerPosition + 1));
    }

    @Override
    protected int getResourceID() {
        // The NY layout is the one that contains the apartment field bound in initComponents.
        if (currentState == State.NY) {
            return R.layout.passenger_info_ny;
        }
        return R.layout.passenger_info;
    }


    @Override
    public void onItemClick(View anchorView, String title) {
        // "-" clears the field. The anchor is the EditText the pop-up was opened from, so it must
        // be a TextInputEditText.
        String selection = title.equals("-") ? "" : title;
        ((TextInputEditText) anchorView).setText(selection);
    }

    /**
     * Reads the passenger straight from the form data. An empty passenger is overwritten without
     * asking; otherwise a dialog offers to overwrite (item 0) or create a new passenger (item 1),
     * and its Cancel button does nothing.
     */
    public void overrideForm(DriverLicense driverLicense) {
        if (Utils.isPersonEmpty((JsonObject) ((CrashReportActivity) getActivity())
                .getFormData()
                .getPassenger(partyPosition)
                .get(passengerPosition))) {

            refreshPassengerData(driverLicense, false);

        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.passenger);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.cancel,
                    null);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            // The overwrite label ends with the 1-based passenger number.
            arrayAdapter.add(getString(R.string.overwrite_existing_passenger) + (passengerPosition + 1));

            arrayAdapter.add(getString(R.string.create_new_passenger));


            builder.setAdapter(arrayAdapter, (dialog, index) -> {

                switch (index) {
                    case 0:
                        refreshPassengerData(driverLicense, false);
                        break;
                    case 1:
                        refreshPassengerData(driverLicense, true);
                        break;
                }
            });

            builder.create().show();
        }
    }


    /**
     * When freshId is false, the passenger at the current index is updated, and the array and
     * object are read again afterwards so the fields show what is now stored. When it is true, the
     * new passenger is taken to be the last element; e.g. with two stored, the array grows to 3
     * and index 2 becomes current. The returned positions go to the fetched-fields dialog.
     */
    public void refreshPassengerData(DriverLicense driverLicense, boolean freshId) {
        final FormData formData = ((CrashReportActivity) getActivity()).getFormData();
        List<Integer> positions;
        if (!freshId) {
            passengerArray = formData.getPassenger(partyPosition);
            positions = formData.updatePassenger(partyPosition, driverLicense, getString(R.string.passenger), passengerPosition);
            passengerArray = formData.getPassenger(partyPosition);
            passenger = (JsonObject) passengerArray.get(passengerPosition);
        } else {
            positions = formData.savePassenger(partyPosition, driverLicense, getString(R.string.passenger));
            passengerArray = formData.getPassenger(partyPosition);
            int newIndex = passengerArray.size() - 1;
            passenger = (JsonObject) passengerArray.get(newIndex);
            this.passengerPosition = newIndex;
            // The new index is kept, so a refresh or a re-created form shows this passenger.
            selectedPassenger = new SelectedPassenger(newIndex);
            getArguments().putParcelable(SELECTED_PASSENGER, selectedPassenger);
        }
        showFetchedFieldsDialog(null, positions);
        afterInit();
    }

    @Override
    public void refresh() {
        // Reads everything again from the form data through initView.
        initView();
    }

    @Override
    public void save() {
        // Deferred to a later turn of the calling thread's looper, so savePassenger reads the
        // field values at that moment.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                savePassenger();
            }
        });
    }

    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey dictionaryKey) {
        // Only the countries dictionary affects this form; its field is rebuilt from
        // nameAndAddress once values exist.
        switch (dictionaryKey) {
            case COUNTRIES:
                populateCountries((JsonObject) passenger.get("nameAndAddress"));
        }
    }

    @Override
    public void onDictionaryLoadedFailure(DictionaryKey dictionaryKey) {
        // After a failure the country field is rebuilt from its empty or loading state and the
        // retry dialog is shown.
        switch (dictionaryKey) {
            case COUNTRIES:
                populateCountries((JsonObject) passenger.get("nameAndAddress"));
                showDisabledFieldsAlertDialog(String.valueOf(country.getHint()));
        }
    }
}
