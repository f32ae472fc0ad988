/*
 * Shows and edits one crash-report driver's name, address and license details, then writes them
 * back. The driver is a Gson JsonObject fetched from the host CrashReportActivity's form data for
 * its current party position. initView fills the layout's text fields from the driver's
 * "nameAndAddress" and "license" sub-objects through the inherited formDataHelper, and attaches a
 * BackendOptionsSelector to each coded field. saveDriver later reads every field's text into the
 * same sub-objects and passes the driver back to the form data. Both steps reach views through
 * view!!, so they only work while the layout exists.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.driver

import android.view.View
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.ui.report.LAStateProcessor
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash.widget.backend_options_selector.BackendOptionsSelector
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_CLASS
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_ETHNICITY
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_GENDER
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_RACE
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_STATUS
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.DRIVER_LICENSE_TYPE
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO
import com.dranonia.carfaxforpolice.ecrash_base.enums.State
import com.dranonia.carfaxforpolice.utils.FieldsUtils
import com.dranonia.carfaxforpolice.utils.Utils
import com.dranonia.carfaxforpolice.utils.Utils.populateFieldIfExists
import com.google.gson.JsonObject

/**
 * Supplies its own layout and overrides initView and saveDriver from DefaultDriverFormFragment.
 */
class DriverFormFragmentLA : DefaultDriverFormFragment() {

    /**
     * Each view is looked up on every access, so a re-created view is the one read. The view!! call
     * throws if a field is read before the layout exists or after it is destroyed.
     */
    private val firstName: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.firstName_editText)!!
    private val middleName: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.middle_editText)!!
    private val lastName: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.lastName_editText)!!
    private val streetAddress: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.street_editText)!!
    private val city: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.city_editText)!!
    private val state: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.state_editText)!!
    private val zip: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.zip_editText)!!
    private val phone: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.phone_editText)!!
    private val driversLicenseNumber: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.license_number_edittext)!!
    private val driversState: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.state_license_editText)!!
    private val driversClass: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.class_editText)!!
    private val race: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.race_editText)!!
    private val sex: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.sex_editText)!!
    private val dateOfBirth: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.dob_edittext)!!
    private val ethnicity: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.ethnicity_editText)!!
    private val type: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.type_editText)!!
    private val status: CustomInputEditTextView get() = view!!.findViewById<CustomInputEditTextView>(R.id.status_editText)!!

    /**
     * Cast once, on first access, then cached for the fragment's life; it throws if the fragment
     * is not attached at that moment or the host is another activity type.
     */
    private val crashReportActivity: CrashReportActivity by lazy { (activity as CrashReportActivity) }
    /**
     * Read from the activity on every access, so the fragment follows whichever party the activity
     * currently points at.
     */
    private val partyPosition get() = crashReportActivity.partyPosition
    /**
     * Each access calls getDriver again, and the !! throws when no driver exists at the position;
     * initView checks for that case first.
     */
    private val driver get() = crashReportActivity.formData.getDriver(partyPosition)!!
    /**
     * Evaluated when the fragment is constructed; State.valueOf throws IllegalArgumentException if
     * the agency state string matches no State constant.
     */
    private val currentState = State.valueOf(Settings.getInstance().agencyState)
    /**
     * Receives focus in place of the date of birth field while the date picker is open.
     */
    private val focusView: View get() = view!!.findViewById<View>(R.id.focusView)!!


    /**
     * Layout inflated for this fragment; every view id used by the getters above must exist in it.
     */
    override fun getResourceID(): Int = R.layout.driver_info_la

    /**
     * The title is set first, then fields are filled, then listeners are attached, so filling the
     * date field does not run the picker listener.
     */
    override fun initView() {
        setTitle()
        // This check runs before anything touches `driver`, whose getter would throw on
        // a missing driver. setTitle has already run, and the fragment is then popped without
        // populating any fields.
        if(crashReportActivity.formData.getDriver(partyPosition) == null) {
            // If fragmentManager is null nothing is popped, but the method still returns without
            // filling fields.
            fragmentManager?.popBackStack()
            return
        }
        populateComponents()
        addOnFocusChangeListeners()
    }

    private fun addOnFocusChangeListeners() {
        // The date of birth is chosen from a date picker instead of being typed
        dateOfBirth.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
                focusView.requestFocus()
                v.clearFocus()
                // The picker gets the dateOfBirth view itself to write the chosen date into.
                Utils.openFullDatePicker(activity, dateOfBirth, false)
            }
        }
    }

    /**
     * Fills the name and address fields first, then the license fields.
     */
    private fun populateComponents() {
        driver()
        license()
    }

    private fun driver() {
        // The cast throws if "nameAndAddress" is missing or is not a JSON object.
        val nameAndAddress = driver["nameAndAddress"] as JsonObject
        // Copied to a local so the null check smart-casts it; if the helper is null, no field is
        // filled and no selector is attached.
        val dataHelper = formDataHelper

        if (dataHelper != null) {
            dataHelper.populateUIField(firstName, "firstName", nameAndAddress)
            dataHelper.populateUIField(middleName, "middleName", nameAndAddress)
            dataHelper.populateUIField(lastName, "lastName", nameAndAddress)
            dataHelper.populateUIField(streetAddress, "street", nameAndAddress)
            dataHelper.populateUIField(city, "city", nameAndAddress)
            dataHelper.populateUIField(zip, "zip", nameAndAddress)
            dataHelper.populateUIField(phone, "phoneNumber", nameAndAddress)
            // Runs after the stored number is placed in the field, so the loaded value is
            // formatted too.
            FieldsUtils.formatPhoneField(phone)
            // Coded fields pass their options key to the helper, and the selector is built after
            // the field is filled, using the same key.
            dataHelper.populateUIField(state, "state", nameAndAddress, STATES_PROVINCES_AND_MEXICO)
            // This selector's options go through LAStateProcessor.callback; the license selectors
            // for type, status, class, gender, race and ethnicity get no processor.
            BackendOptionsSelector(state, STATES_PROVINCES_AND_MEXICO, this, optionsProcessor = { LAStateProcessor.callback(it) })
        }

    }

    private fun license() {
        // The cast throws if "license" is missing or is not a JSON object.
        val license = driver["license"] as JsonObject
        val dataHelper = formDataHelper
        if (dataHelper != null) {
            // The license's issuing state uses the same options key and processor as the home
            // address state.
            dataHelper.populateUIField(driversState, "state", license, STATES_PROVINCES_AND_MEXICO)
            BackendOptionsSelector(driversState, STATES_PROVINCES_AND_MEXICO, this, optionsProcessor = {LAStateProcessor.callback(it)})

            dataHelper.populateUIField(type, "type", license, DRIVER_LICENSE_TYPE)
            BackendOptionsSelector(type, DRIVER_LICENSE_TYPE, this)

            dataHelper.populateUIField(status, "status", license, DRIVER_LICENSE_STATUS)
            BackendOptionsSelector(status, DRIVER_LICENSE_STATUS, this)

            dataHelper.populateUIField(driversClass, "class", license, DRIVER_LICENSE_CLASS)
            BackendOptionsSelector(driversClass, DRIVER_LICENSE_CLASS, this)

            // License number and date of birth are plain text, with no options key and no
            // selector.
            dataHelper.populateUIField(driversLicenseNumber, "number", license)

            dataHelper.populateUIField(dateOfBirth, "dateOfBirth", license)

            dataHelper.populateUIField(sex, "gender", license, DRIVER_LICENSE_GENDER)
            BackendOptionsSelector(sex, DRIVER_LICENSE_GENDER, this)

            dataHelper.populateUIField(race, "race", license, DRIVER_LICENSE_RACE)
            BackendOptionsSelector(race, DRIVER_LICENSE_RACE, this)

            dataHelper.populateUIField(ethnicity, "ethnicity", license, DRIVER_LICENSE_ETHNICITY)
            BackendOptionsSelector(ethnicity, DRIVER_LICENSE_ETHNICITY, this)
        }
    }

    /**
     * Each JSON key and options key here must match the one used when the field was filled, or the
     * value is read from one key and saved under another.
     */
    override fun saveDriver() {
        val driversAddress = driver["nameAndAddress"] as JsonObject
        val driversLicense = driver["license"] as JsonObject

        // An empty field yields an empty string, not null.
        populateFieldIfExists(driversAddress, "firstName", firstName.text.toString())
        populateFieldIfExists(driversAddress, "middleName", middleName.text.toString())
        populateFieldIfExists(driversAddress, "lastName", lastName.text.toString())
        populateFieldIfExists(driversAddress, "phoneNumber", phone.text.toString())
        populateFieldIfExists(driversAddress, "street", streetAddress.text.toString())

        // Coded fields pass the same options key used to fill them.
        populateFieldIfExists(driversAddress, "state", state.text.toString(), STATES_PROVINCES_AND_MEXICO)
        populateFieldIfExists(driversAddress, "zip", zip.text.toString())
        populateFieldIfExists(driversAddress, "city", city.text.toString())

        // License fields go into the "license" sub-object, fetched from driver at the start of
        // this method.
        populateFieldIfExists(driversLicense, "number", driversLicenseNumber.text.toString())
        populateFieldIfExists(driversLicense, "state", driversState.text.toString(), STATES_PROVINCES_AND_MEXICO)
        populateFieldIfExists(driversLicense, "status", status.text.toString(), DRIVER_LICENSE_STATUS)
        populateFieldIfExists(driversLicense, "class", driversClass.text.toString(), DRIVER_LICENSE_CLASS)
        populateFieldIfExists(driversLicense, "race", race.text.toString(), DRIVER_LICENSE_RACE)
        populateFieldIfExists(driversLicense, "gender", sex.text.toString(), DRIVER_LICENSE_GENDER)
        populateFieldIfExists(driversLicense, "dateOfBirth", dateOfBirth.text.toString())
        populateFieldIfExists(driversLicense, "ethnicity", ethnicity.text.toString(), DRIVER_LICENSE_ETHNICITY)
        populateFieldIfExists(driversLicense, "type", type.text.toString(), DRIVER_LICENSE_TYPE)

        // The driver is fetched again and handed back for the same party position it was read
        // from.
        crashReportActivity.formData.saveDriver(partyPosition, driver)
    }
}
