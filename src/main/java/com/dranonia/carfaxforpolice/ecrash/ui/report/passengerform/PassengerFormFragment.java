/*
 * Edits one passenger of the hosting CrashReportActivity's current party. initView takes the
 * passenger index from the arguments, fetches that passenger's JsonObject and calls afterInit,
 * which fills the fields from it and wires the dropdown and picker listeners. Name and address
 * come from "nameAndAddress"; gender and date of birth come from getPassengerLicenseInfoPath. save
 * writes the fields back into the same JsonObject and hands the party's array to the form data,
 * while refreshPassengerData overwrites or appends a passenger from a scanned DriverLicense.
 * Country choices depend on the shared countries dictionary, whose load results arrive through the
 * listener callbacks.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.passengerform;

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
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

public class PassengerFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {

    /**
     * Argument key holding a SelectedPassenger; refreshPassengerData replaces it so that a later
     * initView reads the new index.
     */
    private static final String SELECTED_PASSENGER = "selected_passenger";
    private CustomInputEditTextView
            firstName,
            middleName,
            lastName,
            streetAddress,
            city,
            state,
            country,
            zip,
            phone,
            email,
            sex,
            dateOfBirth, aptNo;

    String stateName = Settings.getInstance().getAgencyState();
    /**
     * State.valueOf throws if the configured agency state names no State constant, so the fragment
     * then cannot be constructed; the dropdown factories, layout choice and field formats below
     * all depend on this value.
     */
    State currentState = State.valueOf(stateName);
    private StateDropdownFactory stateDropdownFactory = new StateDropdownFactory(currentState);
    private CountryDropdownFactory countriesDropdownFactory = new CountryDropdownFactory(currentState);
    private GenderDropdownFactory genderDropdownFactory = new GenderDropdownFactory(currentState);

    private FormDataHelper formDataHelper;
    /**
     * passenger is an element of this array, so the edits savePassenger makes to passenger are
     * carried by the array it saves.
     */
    private JsonArray passengerArray;
    private JsonObject passenger;
    /**
     * passengerPosition is zero-based; the title and the overwrite option show it plus one.
     */
    private int partyPosition, passengerPosition;
    /**
     * Takes focus away from the date-of-birth field so that it can't be typed into.
     */
    private View focusView;

    /**
     * param must be a SelectedPassenger, because initView reads it back under SELECTED_PASSENGER
     * and throws if it is missing.
     */
    public static PassengerFormFragment newInstance(Parcelable param) {
        PassengerFormFragment fragment = new PassengerFormFragment();

        Bundle args = new Bundle();
        args.putParcelable(SELECTED_PASSENGER, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formDataHelper = new FormDataHelper();
    }

    @Override
    protected void initView() {
        // Views are bound and given their state-specific formatting before the argument checks, so
        // the binding also happens on the path that pops the back stack.
        initComponents(getView());

        SelectedPassenger selectedPassenger = getArguments().getParcelable(SELECTED_PASSENGER);

        if (selectedPassenger == null) {
            throw new IllegalStateException("Selected passenger is not provided");
        }

        partyPosition =
                ((CrashReportActivity) getActivity()).getPartyPosition();

        passengerPosition = selectedPassenger.getIndex();

        passengerArray = ((CrashReportActivity) getActivity()).getFormData()
                .getPassenger(partyPosition);

        // An absent array or an index past its end leaves the screen instead of showing an empty
        // form; for example, with 2 passengers, index 2 pops the back stack.
        if (passengerArray != null &&
                passengerArray.size() > passengerPosition &&
                passengerArray.get(passengerPosition) != null) {

            passenger = (JsonObject) passengerArray.get(passengerPosition);
            afterInit();

        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Also run again by refreshPassengerData; each listener here is set, not added, so repeating
     * it replaces the old listeners instead of stacking them.
     */
    private void afterInit() {
        setTitle();
        populateComponents();
        onClickForState();
        addOnFocusChangeListeners();
    }

    private void initComponents(final View rootView) {

        firstName = rootView.findViewById(R.id.firstName_editText);

        middleName = rootView.findViewById(R.id.middle_editText);
        // Middle name, zip and phone input are set up according to the agency state.
        FieldsUtils.prepareMiddleNameField(currentState, middleName);

        lastName = rootView.findViewById(R.id.lastName_editText);

        streetAddress = rootView.findViewById(R.id.street_editText);

        city = rootView.findViewById(R.id.city_editText);
        state = rootView.findViewById(R.id.state_editText);
        country = rootView.findViewById(R.id.country_editText);

        zip = rootView.findViewById(R.id.zip_editText);
        FieldsUtils.prepareZipField(currentState, zip, getString(R.string.zip_format));

        phone = rootView.findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));

        email = rootView.findViewById(R.id.email_editText);

        sex = rootView.findViewById(R.id.sex_editText);
        dateOfBirth = rootView.findViewById(R.id.dob_edittext);

        focusView = rootView.findViewById(R.id.focusView);
        // Only the NY layout is inflated with an apartment field (see getResourceID), so outside
        // NY aptNo stays null; savePassenger checks for NY before reading it.
        if (currentState == State.NY) {
            aptNo = rootView.findViewById(R.id.aptno_editText);
        }
        // The listener is a single static slot, so the fragment that ran initComponents most
        // recently receives the dictionary callbacks.
        DictionaryLoader.onDictionaryLoadedListener = this;
    }

    /**
     * Making the field non-focusable but clickable makes a tap open the state list instead of the
     * keyboard.
     */
    private void onClickForState() {
        state.getEditText().setFocusable(false);
        state.getEditText().setClickable(true);
        state.getEditText().setOnClickListener(
                view -> showPopUpList(view, stateDropdownFactory.getDropdownValues()));
    }

    /**
     * The keyboard is hidden first, and the list is built 100 ms later on the calling thread's
     * looper; the chosen value comes back through onItemClick together with the same view.
     */
    private void showPopUpList(View view, final Object[] array) {
        hideKeyboard();
        new Handler().postDelayed(() -> {
            ArrayList<Object> list = new ArrayList<>(Arrays.asList(array));
            new DropdownList<>(getActivity(), list, view, PassengerFormFragment.this).show();
        }, 100);
    }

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
     * On gaining focus the field hands focus to focusView and opens the date picker, so the date
     * can only be set through the picker.
     */
    private void addOnFocusChangeListeners() {
        dateOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();
                v.clearFocus();
                Utils.openDateOfBirthPicker(getActivity(), dateOfBirth, false);
            }
        });
    }

    /**
     * PA keeps gender and date of birth in "nameAndAddress", other states in "license"; a missing
     * member gives null.
     */
    private JsonObject getPassengerLicenseInfoPath() {
        if (currentState == State.PA) {
            return (JsonObject) passenger.get("nameAndAddress");
        } else {
            return (JsonObject) passenger.get("license");
        }
    }

    /**
     * Utils.populateStates fills both state and country; populateCountries then sets the country
     * again only when the countries factory is state-specific.
     */
    private void populateAddress(JsonObject path) {
        formDataHelper.populateUIField(aptNo, "aptNo", path);
        formDataHelper.populateUIField(streetAddress, KeysFactory.Companion.getStreetAddressKey(currentState), path);
        formDataHelper.populateUIField(city, "city", path);
        Utils.populateStates(path, state, country, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(path);
        formDataHelper.populateUIField(zip, "zip", path);
        formDataHelper.populateUIField(phone, "phone", path);
        formDataHelper.populateUIField(email, "email", path);
    }

    private void populateName(JsonObject path) {

        formDataHelper.populateUIField(firstName, "firstName", path);
        formDataHelper.populateUIField(middleName, "middleName", path);
        formDataHelper.populateUIField(lastName, "lastName", path);

    }

    private void populateComponents() {
        if (passenger == null) {
            return;
        }

        JsonObject path = (JsonObject) passenger.get("nameAndAddress");

        populateName(path);
        populateAddress(path);
        populateDriversLicense(getPassengerLicenseInfoPath());
    }

    private void populateDriversLicense(JsonObject path) {
        populateDriversDetails(path);
    }

    private void populateDriversDetails(JsonObject path) {
        // With a state-specific gender list the field becomes a tap-to-choose dropdown; otherwise
        // the end drawables are cleared and the field is typed freely.
        formDataHelper.populateUIField(sex, "gender", path, genderDropdownFactory);
        if (genderDropdownFactory.isStateSpecific()) {
            sex.getEditText().setFocusable(false);
            sex.getEditText().setClickable(true);
            sex.getEditText().setOnClickListener(
                    view -> showPopUpList(view, genderDropdownFactory.getStringValues()));
        } else {
            sex.getEditText().setCompoundDrawables(null, null, null, null);
        }
        formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", path);
    }

    private void populateCountries(JsonObject path) {
        // Clicks cover three cases: an empty dictionary that isn't loading offers a retry dialog,
        // a non-empty one shows the list, and an empty one that is still loading does nothing.
        if (countriesDropdownFactory.isStateSpecific()) {
            Utils.adjustDropdownField(country, !CountriesDictionary.getInstance().isEmpty(), CountriesDictionary.getInstance().isLoading(), true);
            country.setText(countriesDropdownFactory.getValueFromJsonObject(path));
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
     * Writes into the JsonObjects held by passengerArray, then passes the whole array to the form
     * data for this party.
     */
    private void savePassenger() {
        JsonObject path = (JsonObject) passenger.get("nameAndAddress");
        JsonObject licensePath = getPassengerLicenseInfoPath();


        if (currentState == State.NY) {
            Utils.populateFieldIfExists(path, "aptNo", aptNo.getText().toString());
        }
        Utils.populateFieldIfExists(path, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());
        Utils.populateFieldIfExists(path, "firstName", firstName.getText().toString());
        Utils.populateFieldIfExists(path, "middleName", middleName.getText().toString());
        Utils.populateFieldIfExists(path, "lastName", lastName.getText().toString());
        Utils.populateFieldIfExists(path, "city", city.getText().toString());
        // State and gender pass their dropdown factories together with the displayed text, unlike
        // the plain text fields.
        Utils.populateFieldIfExists(path, "state", state.getText().toString(), stateDropdownFactory);
        Utils.populateFieldIfExists(path, "zip", zip.getText().toString());
        Utils.populateFieldIfExists(path, "phone", phone.getText().toString());
        Utils.populateFieldIfExists(path, "email", email.getText().toString());
        Utils.populateFieldIfExists(licensePath, "dateOfBirth", dateOfBirth.getText().toString());
        Utils.populateFieldIfExists(licensePath, "gender", sex.getText().toString(), genderDropdownFactory);

        ((CrashReportActivity) getActivity()).getFormData()
                .savePassenger(partyPosition, passengerArray);
    }

    /**
     * Not cancelable; Retry reloads the countries dictionary only when the hint matches the
     * country hint, and the result arrives through onDictionaryLoadedSuccess or
     * onDictionaryLoadedFailure.
     */
    private void showDisabledFieldsAlertDialog(String hint) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.countries_values_not_available));
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        alertDialog.setPositiveButton(R.string.retry, (dialog, which) -> {
            dialog.dismiss();
            if (getString(R.string.hint_country).equals(hint)) {
                DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());
                // Shows a loading note under the field while the countries dictionary is still
                // loading after the reload starts.
                if (CountriesDictionary.getInstance().isLoading()) {
                    country.setHelperText(Utils.getString("values_are_loading"));
                }
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(
                getString(R.string.passenger_header, passengerPosition + 1)
        );
    }

    @Override
    protected int getResourceID() {
        // The NY layout is the one that holds the apartment field bound in initComponents.
        if (currentState == State.NY) {
            return R.layout.passenger_ny_form;
        } else {
            return R.layout.passenger_form;
        }
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    /**
     * The "-" entry clears the field. view is the anchor passed to showPopUpList, which for state,
     * gender and country is the inner edit text, so the cast holds for them.
     */
    @Override
    public void onItemClick(View view, String value) {
        value = value.equals("-") ? "" : value;
        ((TextInputEditText) view).setText(value);
    }

    /**
     * An empty passenger is overwritten without asking; otherwise a list offers item 0,
     * overwriting this passenger (its label ends with the one-based number), or item 1, appending
     * a new passenger. The Cancel button only closes the list.
     */
    public void overrideForm(DriverLicense driverLicense) {

        JsonObject path = (JsonObject) ((CrashReportActivity) getActivity()).getFormData()
                .getPassenger(partyPosition).get(passengerPosition);

        boolean isPersonEmpty = Utils.isPersonEmpty(path);

        if (isPersonEmpty) {
            refreshPassengerData(driverLicense, false);
        } else {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.passenger);
            alert.setCancelable(true);
            alert.setPositiveButton(R.string.cancel, null);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            arrayAdapter.add(getString(R.string.overwrite_existing_passenger) + (passengerPosition + 1));
            arrayAdapter.add(getString(R.string.create_new_passenger));

            alert.setAdapter(arrayAdapter, (dialog, which) -> {
                switch (which) {
                    case 0:
                        refreshPassengerData(driverLicense, false);
                        break;
                    case 1:
                        refreshPassengerData(driverLicense, true);
                        break;
                }
            });

            alert.create().show();
        }
    }

    /**
     * Either way the array and object are read again from the form data afterward, so the fragment
     * goes on editing what the form data now holds.
     */
    public void refreshPassengerData(DriverLicense license, boolean forceNew) {
        FormData formData = ((CrashReportActivity) getActivity()).getFormData();
        if (!forceNew) {
            passengerArray = formData.getPassenger(partyPosition);
            //update existing passenger
            formData.updatePassenger(partyPosition, license, getString(R.string.passenger), passengerPosition);

            passengerArray = formData.getPassenger(partyPosition);
            passenger = (JsonObject) passengerArray.get(passengerPosition);
        } else {
            // Appending makes the new passenger last: with 2 passengers before, count is 3 and
            // passengerPosition becomes 2.
            formData.savePassenger(partyPosition, license, getString(R.string.passenger));

            passengerArray = formData.getPassenger(partyPosition);
            int count = passengerArray.size();
            passenger = (JsonObject) passengerArray.get(count - 1);
            passengerPosition = count - 1;
            // The new index replaces the argument, so a refresh shows this passenger.
            getArguments().putParcelable(SELECTED_PASSENGER, new SelectedPassenger(passengerPosition));
        }

        afterInit();
    }

    @Override
    public void refresh() {
        // initView takes the index from the arguments again, which refreshPassengerData keeps
        // pointing at a passenger added with forceNew.
        initView();
    }

    /**
     * savePassenger is posted to the calling thread's looper, so it runs in a later pass of the
     * message loop and not inside this call.
     */
    @Override
    public void save() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                savePassenger();
            }
        });

    }

    /**
     * Only COUNTRIES is handled; the country field is rebuilt from "nameAndAddress" once values
     * exist.
     */
    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey key) {
        switch (key) {
            case COUNTRIES:
                populateCountries((JsonObject) passenger.get("nameAndAddress"));
                break;
        }
    }

    /**
     * On a failed countries load the field is rebuilt in its disabled state and the retry dialog
     * is offered at once.
     */
    @Override
    public void onDictionaryLoadedFailure(DictionaryKey key) {
        switch (key) {
            case COUNTRIES:
                populateCountries((JsonObject) passenger.get("nameAndAddress"));
                showDisabledFieldsAlertDialog(String.valueOf(country.getHint()));
                break;
        }
    }
}
