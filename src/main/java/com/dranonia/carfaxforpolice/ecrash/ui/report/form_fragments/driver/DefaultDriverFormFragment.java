/*
 * Shows and edits one driver party of a crash report in an Android fragment, with fields and
 * layout chosen by the agency's state. The constructor reads that state from Settings and builds
 * the state-specific dropdown factories. initView takes the driver JsonObject for the activity's
 * party position, binds the views, fills them from its "nameAndAddress" and "license" objects, and
 * wires dropdown, date and height pickers. save() later copies the field text back into those same
 * two objects and hands the driver to the form data. Dictionary callbacks repopulate both country
 * fields once the countries dictionary loads or fails.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Saveable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.StateDropdownValuesHelper;
import com.dranonia.carfaxforpolice.ecrash.ui.report.input_filters.RegexTextWatcher;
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
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries.CountryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Each interface ties into the flow: dropdown picks come back through onItemClick, Refreshable
 * re-runs initView, Saveable posts saveDriver, and dictionary callbacks refresh the country
 * fields.
 */
public class DefaultDriverFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable, OnDictionaryLoadedListener {

    private CustomInputEditTextView firstName;
    private CustomInputEditTextView middleName;
    private CustomInputEditTextView lastName;
    private CustomInputEditTextView streetAddress;
    private CustomInputEditTextView city;
    private CustomInputEditTextView state;
    private CustomInputEditTextView country;
    private CustomInputEditTextView zip;
    private CustomInputEditTextView altPhone;
    private CustomInputEditTextView phone;
    private CustomInputEditTextView email;
    private CustomInputEditTextView driversLicenseNumber;
    private CustomInputEditTextView driversState;
    private CustomInputEditTextView driversCountry;
    private CustomInputEditTextView driversClass;
    private CustomInputEditTextView race;
    private CustomInputEditTextView sex;
    private CustomInputEditTextView hair;
    private CustomInputEditTextView eyes;
    private CustomInputEditTextView height;
    private CustomInputEditTextView weight;
    private CustomInputEditTextView dateOfBirth;
    private CustomInputEditTextView aptNo;
    /**
     * Takes focus away from the date of birth and height fields when they gain it, so each tap on
     * them opens a picker instead of a keyboard.
     */
    private View focusView;
    // The weight field whose padding was widened, so a refresh on the same view widens it no more.
    private EditText paddedWeightEditText;


    /**
     * Agency state code, read once in the constructor; a refresh does not re-read it.
     */
    String stateName;
    /**
     * Chooses the layout, the visible fields, the JSON keys and every dropdown factory, so all of
     * them follow one agency state.
     */
    State currentState;

    /**
     * Index of this driver in the activity's form data, used both to read the driver and to save
     * it back.
     */
    private int partyPosition;
    /**
     * Owns the "nameAndAddress" and "license" objects that populate methods read and saveDriver
     * writes in place before the whole driver is saved.
     */
    private JsonObject driver;

    /**
     * Created in onCreate, so every populate call relies on onCreate having run first.
     */
    FormDataHelper formDataHelper;

    /**
     * Each factory is built for currentState, and its isStateSpecific result decides whether a
     * field opens a dropdown or is typed freely.
     */
    private StateDropdownFactory stateDropdownFactory;
    private CountryDropdownFactory countriesDropdownFactory;
    private GenderDropdownFactory genderDropdownFactory;
    private EyeColorDropdownFactory eyeColorDropdownFactory;
    private DriverLicenseClassFactory driverLicenseClassFactory;

    /**
     * Computed once and shared by both the address state and license state pickers.
     */
    private final Object[] stateDropdownValues;

    /**
     * Needs no view, only the agency state held by Settings, so all work here is independent of
     * the layout.
     */
    public DefaultDriverFormFragment() {

        stateName = Settings.getInstance().getAgencyState();
        // State.valueOf throws IllegalArgumentException when the stored code matches no State
        // constant, and NullPointerException when it is null, so the fragment cannot be built
        // then.
        currentState = State.valueOf(stateName);

        driverLicenseClassFactory = new DriverLicenseClassFactory(currentState);
        stateDropdownFactory = new StateDropdownFactory(currentState);

        countriesDropdownFactory = new CountryDropdownFactory(currentState);

        genderDropdownFactory = new GenderDropdownFactory(currentState);
        eyeColorDropdownFactory = new EyeColorDropdownFactory(currentState);

        // Each factory value is turned into a string with toString, and the helper returns them
        // ordered for stateName.
        stateDropdownValues = StateDropdownValuesHelper.Companion.getStateDropdownValuesInCorrectOrder(stateName,
                Arrays.stream(stateDropdownFactory.getDropdownValues()).map(Object::toString).collect(Collectors.toList()));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formDataHelper = new FormDataHelper();

        showFetchedFieldsDialog("DRIVER_FETCHED_FIELDS", null);
    }

    /**
     * Runs on first display and again on every refresh, so each step here must tolerate being
     * repeated on the same view.
     */
    @Override
    protected void initView() {

        setTitle();

        // Views are bound before the driver is read, so they exist even on the path that pops the
        // fragment.
        initComponents(getView());

        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();

        // Read fresh each time, so a refresh sees any change the activity made to the form data.
        driver = ((CrashReportActivity) getActivity()).getFormData().getDriver(partyPosition);

        if (driver == null) {
            // With no driver at this position the fragment leaves, and no fields are filled or
            // listeners set.
            getFragmentManager().popBackStack();
        } else {
            this.afterInit();
        }
    }

    /**
     * Population runs before the state click handlers are set; because a view holds only one click
     * listener, the state pickers set last replace any set while populating.
     */
    private void afterInit() {
        populateComponents();
        addOnFocusChangeListeners();
        onClickForState();
    }

    /**
     * Binds every field from the inflated view and applies the per-state formats, visibility and
     * column layout.
     */
    private void initComponents(View view) {

        firstName = view.findViewById(R.id.firstName_editText);

        middleName = view.findViewById(R.id.middle_editText);

        FieldsUtils.prepareMiddleNameField(currentState, middleName);


        lastName = view.findViewById(R.id.lastName_editText);

        streetAddress = view.findViewById(R.id.street_editText);

        city = view.findViewById(R.id.city_editText);

        state = view.findViewById(R.id.state_editText);

        country = view.findViewById(R.id.country_editText);

        zip = view.findViewById(R.id.zip_editText);

        FieldsUtils.prepareZipField(currentState, zip, getString(R.string.zip_format));

        altPhone = view.findViewById(R.id.alternate_phone_editText);

        phone = view.findViewById(R.id.phone_editText);

        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));

        email = view.findViewById(R.id.email_editText);

        driversLicenseNumber = view.findViewById(R.id.license_number_edittext);

        FieldsUtils.prepareDriverLicenseNumberField(currentState, driversLicenseNumber, driversState == null ? "" : driversState.getText().toString());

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


        // Only the NY layout has the apartment field; elsewhere aptNo stays null, and saveDriver
        // reads it only for NY.
        if (currentState == State.NY) {
            aptNo = getView().findViewById(R.id.aptno_editText);
        }

        focusView = view.findViewById(R.id.focusView);

        // NJ, GA, KS and MA show the alternate phone and move date of birth into the race column;
        // CA shows both alternate phone and race; LA shows race without alternate phone; every
        // other state hides both and moves date of birth.
        switch (currentState) {
            case NJ:
            case GA:
            case KS:
            case MA:
                altPhone.setVisibility(View.VISIBLE);
                replaceRaceWithDob();
                break;
            case CA:
                altPhone.setVisibility(View.VISIBLE);
                race.setVisibility(View.VISIBLE);
                break;
            case LA:
                altPhone.setVisibility(View.GONE);
                race.setVisibility(View.VISIBLE);
                break;
            default:
                altPhone.setVisibility(View.GONE);
                replaceRaceWithDob();
                break;
        }

        // The field remembered in paddedWeightEditText keeps a refresh on the same view from
        // widening the padding a second time.
        adjustWeightField();
        // The listener slot is static, so the fragment that ran initComponents most recently
        // receives the dictionary callbacks.
        DictionaryLoader.onDictionaryLoadedListener = this;

    }

    /**
     * Hides race and puts the date of birth view first in race's parent column. It must be removed
     * from its own parent before addView, since a view that still has a parent cannot be added to
     * another.
     */
    private void replaceRaceWithDob() {
        race.setVisibility(View.GONE);

        ViewParent raceColumn = race.getParent();

        ((ViewGroup) dateOfBirth.getParent()).removeView(dateOfBirth);

        ((ViewGroup) raceColumn).addView(dateOfBirth, 0);

    }


    /**
     * The state fields cannot take focus but stay clickable, so a tap opens the state list instead
     * of a keyboard.
     */
    private void onClickForState() {
        state.getEditText().setFocusable(false);
        state.getEditText().setClickable(true);

        driversState.getEditText().setFocusable(false);
        driversState.getEditText().setClickable(true);


        state.getEditText().setOnClickListener(view -> showPopUpList(view, stateDropdownValues));
        driversState.getEditText().setOnClickListener(view -> showPopUpList(view, stateDropdownValues));
    }

    /**
     * Hides the keyboard, then 100 ms later opens a DropdownList anchored to the tapped view, with
     * this fragment as the click target. A pick comes back through onItemClick with that same
     * view. The values are copied into a new list on each call.
     */
    private void showPopUpList(View view, Object[] values) {

        hideKeyboard();
        // Handler() binds to the calling thread's looper, and these calls come from click
        // listeners on the main thread.
        new Handler().postDelayed(() -> {
            final ArrayList<Object> list = new ArrayList<>(Arrays.asList(values));
            final DropdownList dropdownList = new DropdownList<>(getActivity(), list, view, this);
            dropdownList.show();
        }, 100);
    }

    /**
     * Only the right padding grows, by 48dp, and the other three keep their values. Without an
     * inner EditText nothing changes, nor for a field already widened (refresh on the same view).
     */
    private void adjustWeightField() {
        EditText weightEditText = weight.getEditText();

        // The check is by reference, so a freshly inflated view gets a new EditText and is padded
        // once again.
        if (weightEditText == null || weightEditText == paddedWeightEditText) {
            return;
        }
        paddedWeightEditText = weightEditText;

        // getDimension returns pixels as a float and the cast truncates them; at density 2.0, 48dp
        // is 96px, so a right padding of 16 becomes 112.
        weightEditText.setPadding(
                weightEditText.getPaddingLeft(),
                weightEditText.getPaddingTop(),
                weightEditText.getPaddingRight() + (int) getResources().getDimension(R.dimen.dimen_48dp),
                weightEditText.getPaddingBottom());
    }

    /**
     * Both fields act as buttons. On gaining focus they pass it to focusView and drop it, so the
     * next tap is a new focus gain and fires the listener again.
     */
    private void addOnFocusChangeListeners() {

        dateOfBirth.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                focusView.requestFocus();

                v.clearFocus();

                Utils.openFullDatePicker(getActivity(), dateOfBirth, false);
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
     * Opens a feet and inches dialog: feet run from 3 to 7 and inches from 0 to 11, without
     * wrap-around.
     */
    private void openHeightSelector() {
        Utils.makeKeyboardInvisible(getActivity());

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.height_picker_dialog_layout, null);

        final NumberPicker feet = dialogView.findViewById(R.id.feet);
        final NumberPicker inches = dialogView.findViewById(R.id.inch);

        final String oldHeight = height.getText().toString();
        final String[] heightParts = oldHeight.split(" ");

        feet.setMaxValue(7);
        feet.setMinValue(3);
        feet.setWrapSelectorWheel(false);

        inches.setMaxValue(11);
        inches.setMinValue(0);
        inches.setWrapSelectorWheel(false);

        // Prefills only when the text splits on single spaces into exactly four tokens; for "5 ft
        // 10 in", tokens 0 and 2 give 5 and 10. Any other text, including empty, leaves the
        // pickers at their starting values. A non-numeric token in either place makes parseInt
        // throw NumberFormatException.
        if (heightParts.length == 4) {
            feet.setValue(Integer.parseInt(heightParts[0]));
            inches.setValue(Integer.parseInt(heightParts[2]));
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hint_height)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK writes the picked feet and inches through height_format_string;
                        // Cancel leaves the field unchanged.
                        height.setText(getString(R.string.height_format_string, feet.getValue(), inches.getValue()));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * The street key comes from KeysFactory for currentState; the other address fields use fixed
     * keys.
     */
    private void populateAddress(JsonObject address) {

        formDataHelper.populateUIField(aptNo, "aptNo", address);
        formDataHelper.populateUIField(streetAddress, KeysFactory.Companion.getStreetAddressKey(currentState), address);
        formDataHelper.populateUIField(altPhone, "alternatePhone", address);
        formDataHelper.populateUIField(city, "city", address);

        Utils.populateStates(address, state, country, formDataHelper, stateDropdownFactory, currentState);
        populateCountries(address, country);
        formDataHelper.populateUIField(zip, "zip", address);
        formDataHelper.populateUIField(phone, "phone", address);
        formDataHelper.populateUIField(email, "email", address);
    }

    private void populateName(JsonObject name) {
        formDataHelper.populateUIField(firstName, "firstName", name);
        formDataHelper.populateUIField(middleName, "middleName", name);
        formDataHelper.populateUIField(lastName, "lastName", name);
    }

    /**
     * Casting the two members to JsonObject throws ClassCastException if the driver holds another
     * JSON type under either key.
     */
    private void populateComponents() {

        JsonObject nameAndAddress = (JsonObject) driver.get("nameAndAddress");

        populateName(nameAndAddress);

        populateAddress(nameAndAddress);

        // The license object also carries personal details such as hair, race, gender, height,
        // eyes, weight and date of birth.
        JsonObject license = (JsonObject) driver.get("license");

        populateDriversLicense(license);
    }


    /**
     * Changes the field only when the country factory is state-specific. Called again from the
     * dictionary callbacks, so the field's state, text and click behaviour follow the countries
     * dictionary.
     */
    private void populateCountries(JsonObject fieldsOwner, CustomInputEditTextView countryField) {

        if (countriesDropdownFactory.isStateSpecific()) {
            // Passes the field whether the dictionary has entries, whether it is still loading,
            // and true.
            Utils.adjustDropdownField(
                    countryField,
                    !CountriesDictionary.getInstance().isEmpty(),
                    CountriesDictionary.getInstance().isLoading(),
                    true);

            countryField.setText(countriesDropdownFactory.getValueFromJsonObject(fieldsOwner));

            countryField.getEditText().setOnClickListener(view -> {
                // With an empty dictionary that is not loading, a tap offers Retry; with entries
                // it opens the list. While it is still loading, a tap does nothing.
                if (CountriesDictionary.getInstance().isEmpty() && !CountriesDictionary.getInstance().isLoading()) {
                    showDisabledFieldsAlertDialog(String.valueOf(countryField.getHint()));
                } else if (!CountriesDictionary.getInstance().isEmpty()) {
                    showPopUpList(view, countriesDropdownFactory.getStringValues());
                }
            });
        }
    }

    /**
     * The class field becomes tap-only, with its list drawn from the class factory.
     */
    private void populateDriverLicenseClass() {
        driversClass.getEditText().setFocusable(false);
        driversClass.getEditText().setClickable(true);

        driversClass.getEditText().setOnClickListener(view -> showPopUpList(view, driverLicenseClassFactory.getStringValues()));
    }


    /**
     * Cannot be dismissed by tapping outside, so the user must press Cancel or Retry.
     */
    private void showDisabledFieldsAlertDialog(String fieldName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCancelable(false);
        builder.setMessage(getString(R.string.countries_values_not_available));

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()
        );

        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            dialog.dismiss();
            // Retry reloads the dictionary only when the passed field name equals the hint_country
            // string; otherwise it just closes.
            if (getString(R.string.hint_country).equals(fieldName)) {
                DictionaryLoader.loadDictionary(getActivity(), CountriesDictionary.getInstance());

                // If loading has started, both country fields show a helper message until a
                // dictionary callback repopulates them.
                if (CountriesDictionary.getInstance().isLoading()) {
                    country.setHelperText(Utils.getString("values_are_loading"));
                    driversCountry.setHelperText(Utils.getString("values_are_loading"));
                }
            }
        });

        builder.create().show();
    }

    private void populateDriversLicense(JsonObject fieldsOwner) {
        populateDriversLicenseDetails(fieldsOwner);

        populateDriversDetails(fieldsOwner);
    }

    /**
     * Fills the personal details, all read from the license object.
     */
    private void populateDriversDetails(JsonObject fieldsOwner) {

        formDataHelper.populateUIField(hair, "hair", fieldsOwner);

        formDataHelper.populateUIField(race, "race", fieldsOwner);

        // Only states listed in STATES_WITH_RACE lose the race dropdown arrow; saveDriver writes
        // race for the same states only.
        if (AppConstants.STATES_WITH_RACE.contains(stateName)) {
            race.getEditText().setCompoundDrawables(null, null, null, null);
        }

        // Both branches fill gender through the factory; only the state-specific branch turns the
        // field into a picker.
        if (genderDropdownFactory.isStateSpecific()) {
            formDataHelper.populateUIField(sex, "gender", fieldsOwner, genderDropdownFactory);

            sex.getEditText().setFocusable(false);
            sex.getEditText().setClickable(true);

            sex.getEditText().setOnClickListener(view -> showPopUpList(view, genderDropdownFactory.getStringValues()));
        } else {
            formDataHelper.populateUIField(sex, "gender", fieldsOwner, genderDropdownFactory);

            //hide drop-down arrow
            sex.getEditText().setCompoundDrawables(null, null, null, null);
        }


        // CO keeps height under two keys, heightFeet and heightInches, which saveDriver splits the
        // same way. PA passes an extra flag for date of birth.
        switch (currentState) {
            case CO:
                formDataHelper.populateHeight(height, fieldsOwner, "heightFeet", "heightInches");
                formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", fieldsOwner);
                break;
            case PA:
                formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", fieldsOwner, true);
                formDataHelper.populateUIField(height, "height", fieldsOwner);
                break;
            default:
                formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", fieldsOwner);
                formDataHelper.populateUIField(height, "height", fieldsOwner);
                break;
        }

        // Eyes are filled through the factory either way; saveDriver passes the factory only when
        // it is state-specific.
        formDataHelper.populateUIField(eyes, "eyes", fieldsOwner, eyeColorDropdownFactory);
        if (eyeColorDropdownFactory.isStateSpecific()) {
            eyes.getEditText().setFocusable(false);
            eyes.getEditText().setClickable(true);

            eyes.getEditText().setOnClickListener(view -> showPopUpList(view, eyeColorDropdownFactory.getStringValues()));
        } else {
            eyes.getEditText().setCompoundDrawables(null, null, null, null);
        }

        // Weight has its own populate call; saveDriver adds an " lb" suffix for every state except
        // CO.
        formDataHelper.populateUIWeightField(weight, "weight", fieldsOwner);
    }

    /**
     * The license number key depends on currentState, and the license state helper also receives
     * the number field.
     */
    private void populateDriversLicenseDetails(JsonObject fieldsOwner) {

        formDataHelper.populateUIField(driversLicenseNumber, KeysFactory.Companion.getDriverLicenseNumberKey(currentState), fieldsOwner);

        Utils.populateDriverLicenseState(fieldsOwner, driversState, driversCountry, driversLicenseNumber, formDataHelper, stateDropdownFactory, currentState);

        populateCountries(fieldsOwner, driversCountry);

        formDataHelper.populateUIField(driversClass, "class", fieldsOwner, driverLicenseClassFactory);

        if (driverLicenseClassFactory.isStateSpecific()) {
            populateDriverLicenseClass();
        } else {
            // For CO the class is typed freely but limited to one letter from A to C in either
            // case.
            if (currentState == State.CO) {
                driversClass.getEditText().addTextChangedListener(new RegexTextWatcher(driversClass.getEditText(), "[ABCabc]{1}"));
                // setFilters replaces any filters already on the EditText, so only the
                // one-character length limit remains.
                driversClass.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                //hide drop-down arrow
                driversClass.getEditText().setCompoundDrawables(null, null, null, null);
            } else {
                //hide drop-down arrow
                driversClass.getEditText().setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Writes the current text of each field back into the driver's two objects in place, then
     * passes the whole driver to the form data at partyPosition. Dropdown-backed fields pass their
     * factory along with the text.
     */
    protected void saveDriver() {

        JsonObject nameAndAddress = (JsonObject) driver.get("nameAndAddress");

        JsonObject license = (JsonObject) driver.get("license");

        // aptNo is bound only for NY, so this write is limited to NY.
        if (currentState == State.NY) {
            Utils.populateFieldIfExists(nameAndAddress, "aptNo", aptNo.getText().toString());
        }

        Utils.populateFieldIfExists(license, KeysFactory.Companion.getDriverLicenseNumberKey(currentState), driversLicenseNumber.getText().toString());

        Utils.populateFieldIfExists(nameAndAddress, KeysFactory.Companion.getStreetAddressKey(currentState), streetAddress.getText().toString());

        Utils.populateFieldIfExists(nameAndAddress, "alternatePhone", altPhone.getText().toString());

        // CO splits height into two keys and stores weight as typed; other states store height as
        // text and weight with " lb" added when not empty, so "180" becomes "180 lb" and "" stays
        // "".
        switch (currentState) {
            case CO:
                Utils.populateHeight(license, "heightFeet", "heightInches", height.getText().toString());
                String weightString = weight.getText().toString();
                Utils.populateFieldIfExists(license, "weight", weightString);

                break;
            default:
                String sWeight = weight.getText().toString();
                String sValue = !TextUtils.isEmpty(sWeight) ? sWeight + " lb" : sWeight;
                Utils.populateFieldIfExists(license, "weight", sValue);
                Utils.populateFieldIfExists(license, "height", height.getText().toString());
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

        // Race is written only for states that show it, matching populateDriversDetails.
        if (AppConstants.STATES_WITH_RACE.contains(stateName)) {
            Utils.populateFieldIfExists(license, "race", race.getText().toString());

        }

        String genderCode = sex.getText().toString();

        Utils.populateFieldIfExists(license, "gender", genderCode, genderDropdownFactory);

        Utils.populateFieldIfExists(license, "hair", hair.getText().toString());

        if (eyeColorDropdownFactory.isStateSpecific()) {
            Utils.populateFieldIfExists(license, "eyes", eyes.getText().toString(), eyeColorDropdownFactory);
        } else {
            Utils.populateFieldIfExists(license, "eyes", eyes.getText().toString());
        }

        // Date of birth is copied as displayed, with no extra flag for any state.
        Utils.populateFieldIfExists(license, "dateOfBirth", dateOfBirth.getText().toString());

        //save driver as json
        ((CrashReportActivity) getActivity()).getFormData().saveDriver(partyPosition, driver);
    }

    @Override
    public void onResume() {
        // Auto-save is enabled while the fragment is resumed and disabled again in onPause.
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
     * NY and CO have their own layouts; the NY layout supplies the apartment field that
     * initComponents binds.
     */
    @Override
    protected int getResourceID() {
        if (currentState == State.NY) {
            return R.layout.driver_info_ny;
        } else if (currentState == State.CO) {
            return R.layout.driver_info_co;
        } else {
            return R.layout.driver_info;
        }
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    /**
     * DropdownList returns the anchor view, which must be a TextInputEditText for this cast. The
     * "-" entry clears the field, so "-" becomes "".
     */
    @Override
    public void onItemClick(View view, String selectedItem) {
        selectedItem = selectedItem.equals("-") ? "" : selectedItem;
        TextInputEditText textView = (TextInputEditText) view;
        textView.setText(selectedItem);
    }

    @Override
    public void save() {
        // Posts the save, so it runs on a later loop turn rather than inside save().
        new Handler().post(() -> saveDriver());
    }

    @Override
    public void refresh() {
        // Repeats the whole initView: it rebinds views, re-reads the driver, repopulates fields
        // and re-registers listeners, and pops the fragment if the driver is gone.
        initView();
    }

    @Override
    public void onDictionaryLoadedSuccess(DictionaryKey dictionaryKey) {
        // Only COUNTRIES is handled; both the address and license country fields are repopulated
        // from their own objects.
        switch (dictionaryKey) {
            case COUNTRIES:
                populateCountries((JsonObject) driver.get("nameAndAddress"), country);
                populateCountries((JsonObject) driver.get("license"), driversCountry);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDictionaryLoadedFailure(DictionaryKey dictionaryKey) {
        switch (dictionaryKey) {
            case COUNTRIES:
                populateCountries((JsonObject) driver.get("nameAndAddress"), country);
                populateCountries((JsonObject) driver.get("license"), driversCountry);

                // Uses the address country hint, so Retry matches hint_country and starts a
                // reload.
                showDisabledFieldsAlertDialog(String.valueOf(country.getHint()));
                break;
            default:
                break;
        }
    }
}
