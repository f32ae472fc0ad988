/*
 * Shows and edits one passenger of the current party in the LA passenger layout, using the fields
 * it inherits from DefaultPassengerFormFragment. initView finds the passenger JSON in the
 * activity's form data by party position and passenger index. afterInit then fills the fields from
 * the passenger's nameAndAddress and license objects and attaches the option selectors and the
 * date picker trigger. savePassenger copies the field text back into those same objects and hands
 * the whole passenger array to the form data. Views are looked up again on each access, so every
 * step needs the fragment's view to exist.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger

import android.os.Parcelable
import android.view.View

import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.ui.report.LAStateProcessor
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash.widget.backend_options_selector.BackendOptionsSelector
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey
import com.dranonia.carfaxforpolice.utils.FieldsUtils
import com.dranonia.carfaxforpolice.utils.Utils
import com.google.gson.JsonObject

class PassengerFormFragmentLA(fragArgs: Parcelable?) : DefaultPassengerFormFragment(fragArgs) {

    /**
     * The no-argument constructor the framework uses when it recreates fragments; fragArgs is then
     * null.
     */
    constructor() : this(null)

    /**
     * Resolved on every access against the fragment's current view, so these are usable only while
     * the view exists.
     */
    private val firstName get() = view!!.findViewById<CustomInputEditTextView>(R.id.firstName_editText)
    private val middleName get() = view!!.findViewById<CustomInputEditTextView>(R.id.middle_editText)
    private val lastName get() = view!!.findViewById<CustomInputEditTextView>(R.id.lastName_editText)
    private val streetAddress get() = view!!.findViewById<CustomInputEditTextView>(R.id.street_editText)
    private val city get() = view!!.findViewById<CustomInputEditTextView>(R.id.city_editText)
    private val state get() = view!!.findViewById<CustomInputEditTextView>(R.id.state_editText)
    private val zip get() = view!!.findViewById<CustomInputEditTextView>(R.id.zip_editText)
    private val phone get() = view!!.findViewById<CustomInputEditTextView>(R.id.phone_editText)
    private val sex get() = view!!.findViewById<CustomInputEditTextView>(R.id.sex_editText)
    private val race get() = view!!.findViewById<CustomInputEditTextView>(R.id.race_editText)
    private val ethnicity get() = view!!.findViewById<CustomInputEditTextView>(R.id.ethnicity_editText)
    private val dateOfBirth get() = view!!.findViewById<CustomInputEditTextView>(R.id.dob_edittext)
    /**
     * A view that takes focus so the date of birth field can give it up; see
     * addOnFocusChangeListeners.
     */
    private val focusView get() = view!!.findViewById<View>(R.id.focusView)
    /**
     * Lazy, so the cast runs on first use; it throws if the host activity is absent or not a
     * CrashReportActivity.
     */
    private val crashReportActivity by lazy { activity as CrashReportActivity }

    override fun getResourceID() = R.layout.passenger_info_la

    /**
     * Throws unless selectedPassenger was set first. The party position, passenger position and
     * passenger array are stored in inherited fields, and savePassenger reuses them later.
     */
    override fun initView() {
        setTitle()
        if (selectedPassenger == null) throw IllegalStateException("Selected passenger is not provided")

        partyPosition = crashReportActivity.partyPosition
        // The passenger's index is also its slot in the array, so index 2 reads passengerArray[2].
        passengerPosition = selectedPassenger!!.index
        passengerArray = crashReportActivity.formData.getPassenger(partyPosition)
        // A missing array, an index past the end (index 3 with size 3) or a JSON null entry leaves
        // nothing to edit, so the fragment pops itself and skips afterInit.
        if (passengerArray == null || passengerArray!!.size() <= passengerPosition || passengerArray!![passengerPosition] == null || passengerArray!![passengerPosition].isJsonNull) {
            fragmentManager!!.popBackStack()
            return
        }
        // The cast throws if the entry is a primitive or an array rather than an object.
        passenger = passengerArray!![passengerPosition] as JsonObject

        afterInit()
    }

    override fun afterInit() {
        setTitle()
        populateComponents()
        addOnFocusChangeListeners()
    }

    private fun addOnFocusChangeListeners() {
        // Focusing the field opens a date picker instead of the keyboard. Moving focus to
        // focusView and clearing it here lets the next tap focus the field and open the picker
        // again.
        dateOfBirth.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
                focusView.requestFocus()  // a hack to remove focus of all the EditText components
                v.clearFocus() // remove focus of the date of birth field
                Utils.openFullDatePicker(activity, dateOfBirth, false)
            }
        }
    }

    /**
     * Keys match the ones savePassenger writes back. Only the state field gets
     * LAStateProcessor::callback as its optionsProcessor; the license selectors use none.
     */
    private fun nameAndAddress(jsonObject: JsonObject) {
        formDataHelper?.apply {
            populateUIField(firstName, "firstName", jsonObject)
            populateUIField(middleName, "middleName", jsonObject)
            populateUIField(lastName, "lastName", jsonObject)
            populateUIField(state, "state", jsonObject, LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO)

            /** Applying callback for states logic */
            BackendOptionsSelector(
                    state,
                    LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO,
                    this@PassengerFormFragmentLA,
                    optionsProcessor = LAStateProcessor::callback
            )
            populateUIField(streetAddress, "street", jsonObject)
            populateUIField(city, "city", jsonObject)
            populateUIField(zip, "zip", jsonObject)
            populateUIField(phone, "phoneNumber", jsonObject)
            FieldsUtils.formatPhoneField(phone)
        }
    }

    private fun populateComponents() {
        // Nothing is filled when passenger is null. A nameAndAddress or license entry that is
        // missing or not an object makes the cast throw.
        passenger?.let { passenger ->
            nameAndAddress(passenger["nameAndAddress"] as JsonObject)
            license(passenger["license"] as JsonObject)
        }
    }

    /**
     * Sex, race and ethnicity are each filled using an options key and get a selector for that
     * same key. Date of birth is plain text, set through the date picker.
     */
    private fun license(licenseInfo: JsonObject) {
        formDataHelper.populateUIField(sex, "gender", licenseInfo, LABackendOptionsKey.DRIVER_LICENSE_GENDER)
        BackendOptionsSelector(sex, LABackendOptionsKey.DRIVER_LICENSE_GENDER, this)
        formDataHelper.populateUIField(race, "race", licenseInfo, LABackendOptionsKey.DRIVER_LICENSE_RACE)
        BackendOptionsSelector(race, LABackendOptionsKey.DRIVER_LICENSE_RACE, this)
        formDataHelper.populateUIField(ethnicity, "ethnicity", licenseInfo, LABackendOptionsKey.DRIVER_LICENSE_ETHNICITY)
        BackendOptionsSelector(ethnicity, LABackendOptionsKey.DRIVER_LICENSE_ETHNICITY, this)
        formDataHelper.populateUIField(dateOfBirth, "dateOfBirth", licenseInfo)
    }

    /**
     * Coded fields are written with the same option keys that were used to fill them. This relies
     * on initView having set passenger; a null passenger throws here.
     */
    override fun savePassenger() {
        val nameAndAddressObject = passenger!!["nameAndAddress"] as JsonObject
        val licenseObject = passenger!!["license"] as JsonObject

        Utils.populateFieldIfExists(nameAndAddressObject, "firstName", firstName.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "middleName", middleName.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "lastName", lastName.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "street", streetAddress.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "city", city.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "state", state.text.toString(), LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO)
        Utils.populateFieldIfExists(nameAndAddressObject, "zip", zip.text.toString())
        Utils.populateFieldIfExists(nameAndAddressObject, "phoneNumber", phone.text.toString())

        Utils.populateFieldIfExists(licenseObject, "dateOfBirth", dateOfBirth.text.toString())
        Utils.populateFieldIfExists(licenseObject, "gender", sex.text.toString(), LABackendOptionsKey.DRIVER_LICENSE_GENDER)
        Utils.populateFieldIfExists(licenseObject, "race", race.text.toString(), LABackendOptionsKey.DRIVER_LICENSE_RACE)
        Utils.populateFieldIfExists(licenseObject, "ethnicity", ethnicity.text.toString(), LABackendOptionsKey.DRIVER_LICENSE_ETHNICITY)

        // passenger is the element held in passengerArray, so the edits above are in the array
        // that is saved for the party captured in initView.
        crashReportActivity.formData.savePassenger(partyPosition, passengerArray)
    }

}
