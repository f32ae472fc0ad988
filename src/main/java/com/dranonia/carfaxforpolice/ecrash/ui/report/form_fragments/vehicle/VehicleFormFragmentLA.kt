/*
 * Edits one party's vehicle on the LA vehicle layout. initView takes the party index and that
 * party's vehicle JSON from the hosting CrashReportActivity, fills the owner and vehicle-detail
 * inputs from its "owner" and "vehicleDetails" objects, and attaches option pickers.
 * saveVehicleDetails writes each input's text back into those same objects and hands the vehicle
 * to formData.saveVehicle. Picking a make drives the model field: its selector is rebuilt with the
 * chosen make as key. Both populating and saving use partyPosition and vehicle, so initView must
 * have loaded a vehicle first.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.vehicle

import android.text.InputFilter
import android.view.View
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.ui.report.LAStateProcessor
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash.widget.backend_options_selector.BackendOptionsSelector
import com.dranonia.carfaxforpolice.ecrash.widget.search_list.OnSearchListItemClick
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.ecrash_base.util.populateUIField
import com.dranonia.carfaxforpolice.utils.Utils
import com.google.gson.JsonObject

/**
 * Supplies the base vehicle fragment with its own layout, view setup and save logic.
 */
class VehicleFormFragmentLA : DefaultVehicleFormFragment() {

    /**
     * Taken from the activity in initView and used again on save, so the save targets the same
     * slot that was loaded.
     */
    private var partyPosition = 0
    /**
     * Null until initView finds a vehicle. Populating reads it, and saving changes its sub-objects
     * in place before passing it back to formData.
     */
    private var vehicle: JsonObject? = null

    /**
     * Each widget is looked up again on every use; a use must come while the fragment's view
     * exists or view!! throws.
     */
    private val vehicleMake get() = view!!.findViewById<CustomInputEditTextView>(R.id.make_editText)
    private val vehicleModel get() = view!!.findViewById<CustomInputEditTextView>(R.id.model_editText)
    private val vehicleYear get() = view!!.findViewById<CustomInputEditTextView>(R.id.year_editText)
    private val vehicleColor get() = view!!.findViewById<CustomInputEditTextView>(R.id.color_editText)
    private val vehicleVIN get() = view!!.findViewById<CustomInputEditTextView>(R.id.vin_editText)
    private val vehicleLicensePlate get() = view!!.findViewById<CustomInputEditTextView>(R.id.licenseplate_editText)
    private val vehicleState get() = view!!.findViewById<CustomInputEditTextView>(R.id.state_editText)
    private val vehiclePlateExpiration get() = view!!.findViewById<CustomInputEditTextView>(R.id.plateExpiration_editText)

    private val ownerFirstName get() = view!!.findViewById<CustomInputEditTextView>(R.id.firstName_editText)
    private val ownerMiddleName get() = view!!.findViewById<CustomInputEditTextView>(R.id.middle_editText)
    private val ownerLastName get() = view!!.findViewById<CustomInputEditTextView>(R.id.lastName_editText)
    private val streetAddress get() = view!!.findViewById<CustomInputEditTextView>(R.id.street_editText)
    private val city get() = view!!.findViewById<CustomInputEditTextView>(R.id.city_editText)
    private val addressState get() = view!!.findViewById<CustomInputEditTextView>(R.id.state_owner_editText)
    private val addressZip get() = view!!.findViewById<CustomInputEditTextView>(R.id.zip_editText)
    /**
     * A spare view that takes focus so the plate expiration field can drop it.
     */
    private val focusView get() = view!!.findViewById<View>(R.id.focusView)

    /**
     * The cast throws if the fragment is attached to any activity other than CrashReportActivity.
     * The lazy delegate does it once, on first use.
     */
    private val crashReportActivity by lazy { activity as CrashReportActivity }

    /**
     * The base fragment inflates this layout.
     */
    override fun getResourceID(): Int = R.layout.vehicle_info_la

    /**
     * initQuickVin and setTitle run before the vehicle lookup, so they run even when the fragment
     * then backs out.
     */
    override fun initView() {
        initQuickVin()
        setTitle()
        partyPosition = crashReportActivity.partyPosition
        vehicle = crashReportActivity.formData.getVehicle(partyPosition)
        if (vehicle == null) {
            // With no vehicle at this position the fragment leaves at once. Fields are not filled
            // and no listeners are added.
            fragmentManager!!.popBackStack()
            return
        }

        populateComponents()
        addOnFocusChangeListeners()
    }

    private fun addOnFocusChangeListeners() {
        // The plate expiration is picked with a year spinner instead of being typed
        vehiclePlateExpiration.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                hideKeyboard()
                focusView.requestFocus()
                // Clearing focus means the next tap gains focus again, fires this listener and
                // reopens the picker. A field that kept focus would not fire it.
                view.clearFocus()
                // The "yyyy" pattern makes the picker write only a year into the field.
                Utils.openSpinnerDatePicker(activity, vehiclePlateExpiration, "yyyy")
            }
        }
    }

    private fun populateComponents() {
        owner()
        vehicleDetails()
    }

    private fun owner() {
        // Throws if "owner" is missing (get returns null) or is not a JSON object.
        val ownerObject = vehicle!!["owner"] as JsonObject
        // If formDataHelper is null this whole block is skipped, so no field is filled and no
        // state picker is attached.
        formDataHelper?.apply {

            populateUIField(
                component = ownerFirstName,
                jsonElement = "firstName",
                jsonObject = ownerObject
            )

            populateUIField(
                component = ownerMiddleName,
                jsonElement = "middleName",
                jsonObject = ownerObject
            )

            populateUIField(
                component = ownerLastName,
                jsonElement = "lastName",
                jsonObject = ownerObject
            )

            populateUIField(
                component = streetAddress,
                jsonElement = "street",
                jsonObject = ownerObject
            )

            populateUIField(
                component = city,
                jsonElement = "city",
                jsonObject = ownerObject
            )

            // The state is filled through the states/provinces options key, the same key the
            // selector below and the save use.
            populateUIField(
                component = addressState,
                jsonElement = "state",
                jsonObject = ownerObject,
                optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO
            )

            // LAStateProcessor::callback is handed to the selector as its options processor. The
            // license-plate state field below gets the same one.
            BackendOptionsSelector(
                inputField = addressState,
                optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO,
                fragment = this@VehicleFormFragmentLA,
                optionsProcessor = LAStateProcessor::callback
            )

            populateUIField(
                component = addressZip,
                jsonElement = "zip",
                jsonObject = ownerObject
            )
        }
    }

    private fun vehicleDetails() {
        // Like the owner lookup, this throws if "vehicleDetails" is absent or not an object.
        val vehicleDetailsObject = vehicle!!["vehicleDetails"] as JsonObject
        formDataHelper?.apply {

            // VIN, plate number and year pass shouldPopulateHardcodedValue = true and no options
            // key. The option-backed fields do not pass it.
            populateUIField(
                component = vehicleVIN,
                jsonElement = "vin",
                jsonObject = vehicleDetailsObject,
                shouldPopulateHardcodedValue = true
            )
            // The filters are set after the VIN has been filled, so the stored value is not cut or
            // upper-cased. Later typing is capped at AppConstants.VIN_LENGTH and made upper case.
            // setFilters replaces any filters the EditText already had.
            vehicleVIN.editText!!.apply {
                val filters = arrayOfNulls<InputFilter>(2)
                filters[0] = InputFilter.LengthFilter(AppConstants.VIN_LENGTH)
                filters[1] = InputFilter.AllCaps()
                setFilters(filters)
            }

            populateUIField(
                component = vehicleState,
                jsonElement = "licensePlateState",
                jsonObject = vehicleDetailsObject,
                optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO
            )

            BackendOptionsSelector(
                inputField = vehicleState,
                optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO,
                fragment = this@VehicleFormFragmentLA,
                optionsProcessor = LAStateProcessor::callback
            )

            populateUIField(
                component = vehicleLicensePlate,
                jsonElement = "licencePlateNo",
                jsonObject = vehicleDetailsObject,
                shouldPopulateHardcodedValue = true
            )

            populateUIField(
                component = vehicleMake,
                jsonElement = "make",
                jsonObject = vehicleDetailsObject,
                optionsKey = LABackendOptionsKey.VEHICLE_MAKES
            )

            // When a make is picked, the model text is cleared and the model selector is rebuilt
            // for that make. Otherwise a model from the old make would stay.
            BackendOptionsSelector(
                inputField = vehicleMake,
                optionsKey = LABackendOptionsKey.VEHICLE_MAKES,
                fragment = this@VehicleFormFragmentLA,
                populateDynamicFields = true,
                onSearchListItemClick = object : OnSearchListItemClick {
                    override fun onItemClick(option: String?) {
                        vehicleModel.text.clear()
                        prepareModels(option)
                    }

                }
            )

            // The model is filled before prepareModels runs, so the model selector is built over
            // the stored value.
            populateUIField(
                component = vehicleModel,
                jsonElement = "model",
                jsonObject = vehicleDetailsObject,
                optionsKey = LABackendOptionsKey.VEHICLE_MODELS
            )

            // Builds the first model selector from the make just filled. A blank make gives the
            // selector the "select make first" error message.
            prepareModels(vehicleMake.text.toString())

            populateUIField(
                component = vehicleYear,
                jsonElement = "year",
                jsonObject = vehicleDetailsObject,
                shouldPopulateHardcodedValue = true
            )

            populateUIField(
                component = vehicleColor,
                jsonElement = "color",
                jsonObject = vehicleDetailsObject,
                optionsKey = LABackendOptionsKey.VEHICLE_COLORS
            )
            BackendOptionsSelector(
                inputField = vehicleColor,
                optionsKey = LABackendOptionsKey.VEHICLE_COLORS,
                fragment = this@VehicleFormFragmentLA
            )

            // This field has no selector; the focus listener added later opens the year picker for
            // it.
            populateUIField(
                component = vehiclePlateExpiration,
                jsonElement = "licensePlateExpiration",
                jsonObject = vehicleDetailsObject
            )
        }
    }

    /**
     * Each call makes a new model selector over the same field. If option is "Ford", makeKey is
     * "Ford" and there is no error message. If option is null or blank, makeKey is that value and
     * the error message is select_option_first formatted with hint_make.
     */
    private fun prepareModels(option: String?) {
        var errorMessage: String? = null
        if (option.isNullOrBlank()) {
            errorMessage =
                getString(R.string.select_option_first, getString(R.string.hint_make))
        }
        BackendOptionsSelector(
            inputField = vehicleModel,
            optionsKey = LABackendOptionsKey.VEHICLE_MODELS,
            fragment = this,
            populateDynamicFields = true,
            customErrorMessage = errorMessage,
            makeKey = option
        )
    }

    /**
     * Reads vehicle with !!, so this throws if initView backed out without loading one. Each text
     * value goes through populateFieldIfExists into the matching key. The order of these calls
     * does not matter, since each writes a different key.
     */
    override fun saveVehicleDetails() {
        val ownerObject = vehicle!!["owner"] as JsonObject
        val vehicleDetailsObject = vehicle!!["vehicleDetails"] as JsonObject

        Utils.populateFieldIfExists(ownerObject, "street", streetAddress.text.toString())
        Utils.populateFieldIfExists(
            vehicleDetailsObject,
            "licensePlateExpiration",
            vehiclePlateExpiration.text.toString()
        )
        Utils.populateFieldIfExists(ownerObject, "firstName", ownerFirstName.text.toString())
        Utils.populateFieldIfExists(ownerObject, "middleName", ownerMiddleName.text.toString())
        Utils.populateFieldIfExists(ownerObject, "lastName", ownerLastName.text.toString())
        Utils.populateFieldIfExists(ownerObject, "city", city.text.toString())
        // Fields backed by options pass their options key, the same key used to fill them.
        Utils.populateFieldIfExists(
            jsonObject = ownerObject,
            keyField = "state",
            value = addressState.text.toString(),
            optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO
        )
        Utils.populateFieldIfExists(ownerObject, "zip", addressZip.text.toString())
        Utils.populateFieldIfExists(
            jsonObject = vehicleDetailsObject,
            keyField = "make",
            value = vehicleMake.text.toString(),
            optionsKey = LABackendOptionsKey.VEHICLE_MAKES
        )
        // The model is saved with the current make text as makeKey, as prepareModels does when
        // building the model selector.
        Utils.populateFieldIfExists(
            jsonObject = vehicleDetailsObject,
            keyField = "model",
            value = vehicleModel.text.toString(),
            optionsKey = LABackendOptionsKey.VEHICLE_MODELS,
            makeKey = vehicleMake.text.toString()
        )
        Utils.populateFieldIfExists(vehicleDetailsObject, "year", vehicleYear.text.toString())
        Utils.populateFieldIfExists(
            jsonObject = vehicleDetailsObject,
            keyField = "color",
            value = vehicleColor.text.toString(),
            optionsKey = LABackendOptionsKey.VEHICLE_COLORS
        )
        Utils.populateFieldIfExists(
            vehicleDetailsObject,
            "licencePlateNo",
            vehicleLicensePlate.text.toString()
        )
        Utils.populateFieldIfExists(
            jsonObject = vehicleDetailsObject,
            keyField = "licensePlateState",
            value = vehicleState.text.toString(),
            optionsKey = LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO
        )
        Utils.populateFieldIfExists(vehicleDetailsObject, "vin", vehicleVIN.text.toString())
        // Hands the changed vehicle object back to formData at the position read in initView.
        crashReportActivity.formData.saveVehicle(partyPosition, vehicle)
    }

}
