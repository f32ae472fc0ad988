/*
 * Fills crash-report JSON sections from scanned driver licenses and vehicle documents for the LA
 * form. Plain text fields are copied straight in. State, class, gender, make, model and color go
 * through the backend option dictionaries, so only values those dropdowns know are stored. Each
 * public method first clears the shared fetchedFields list, and the two addPropertyIfExists
 * helpers append a hint label for each dropdown field they fill, so the returned list names what
 * that one call filled. The instance keeps this list between calls, so a result already returned
 * changes when the next call starts.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters

import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.BackendOptionsDictionary
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.StateSpecificOptionsStorage
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKeysType
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.MatchingValueParams
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.PathParams
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.ConstantsLA
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleRegistration
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FormDataUpdaterLA: FormDataUpdater {

    /**
     * Holds the hint string ids of the dropdown fields filled by the current call. The public
     * methods return this same list, not a copy, so the next call clears and refills it.
     */
    private val fetchedFields: MutableList<Int> = mutableListOf()

    override fun saveDriver(
        license: JsonObject,
        nameAndAddress: JsonObject,
        driverLicense: DriverLicense,
    ): List<Int> {

        fetchedFields.clear()

        // Gson's addProperty stores a null value as JSON null, so a field missing from the scan
        // clears whatever the section held before.
        nameAndAddress.addProperty("firstName", driverLicense.firstName)
        nameAndAddress.addProperty("middleName", driverLicense.middleName)
        nameAndAddress.addProperty("lastName", driverLicense.lastName)
        nameAndAddress.addProperty("street", driverLicense.street)
        addPropertyIfExists(nameAndAddress, "state", driverLicense.state, LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_driver_state)
        nameAndAddress.addProperty("city", driverLicense.city)
        nameAndAddress.addProperty("zip", driverLicense.zipCode)

        addPropertyIfExists(license, "state", driverLicense.state, LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_driver_license_state)

        // Class and gender are matched in one batch, and each entry pairs the scanned value with
        // an LA default constant and the option list key.
        val valuesMatchers = listOf(
            MatchingValueParams(driverLicense.vehicleClass, ConstantsLA.DEFAULT_DRIVER_LICENSE_CLASS_VALUE, LABackendOptionsKey.DRIVER_LICENSE_CLASS.data.key),
            MatchingValueParams(driverLicense.sex, ConstantsLA.DEFAULT_GENDER_VALUE, LABackendOptionsKey.DRIVER_LICENSE_GENDER.data.key)
        )
        // A null match result leaves class and gender as they were. A result that lacks one entry
        // removes that key through the first helper.
        StateSpecificOptionsStorage.matchOption(valuesMatchers)?.let {
            addPropertyIfExists(license, "class", it, LABackendOptionsKey.DRIVER_LICENSE_CLASS.data.type, "DRIVER_LICENSE_CLASS", R.string.hint_class)
            addPropertyIfExists(license, "gender", it, LABackendOptionsKey.DRIVER_LICENSE_GENDER.data.type, "DRIVER_LICENSE_GENDER", R.string.hint_sex)
        }

        license.addProperty("number", driverLicense.idNumber)
        // In UTC the formatted birth date does not move with the device time zone. The formatter
        // is built inside each call and is never shared.
        val dateFormat = SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        driverLicense.dateOfBirth?.let {
            license.addProperty("dateOfBirth", dateFormat.format(it.time))
        }

        return fetchedFields
    }

    override fun addPassengerInfo(
        license: JsonObject,
        nameAndAddress: JsonObject,
        driverLicense: DriverLicense?,
    ): List<Int> {

        fetchedFields.clear()

        // With no license, both sections stay untouched and an empty list is returned. Unlike
        // saveDriver, no license number, license state or class is written for a passenger.
        driverLicense?.let {
            nameAndAddress.addProperty("firstName", it.firstName)
            nameAndAddress.addProperty("middleName", it.middleName)
            nameAndAddress.addProperty("lastName", it.lastName)
            nameAndAddress.addProperty("street", it.street)
            addPropertyIfExists(nameAndAddress, "state", it.state, LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_state)
            nameAndAddress.addProperty("city", it.city)
            nameAndAddress.addProperty("zip", it.zipCode)

            val valuesMatchers = listOf(
                MatchingValueParams(driverLicense.sex, ConstantsLA.DEFAULT_GENDER_VALUE, LABackendOptionsKey.DRIVER_LICENSE_GENDER.data.key)
            )
            StateSpecificOptionsStorage.matchOption(valuesMatchers)?.let { matchedData ->
                addPropertyIfExists(license, "gender", matchedData, LABackendOptionsKey.DRIVER_LICENSE_GENDER.data.type, "DRIVER_LICENSE_GENDER", R.string.hint_sex)
            }

            val dateFormat = SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            it.dateOfBirth?.let {
                license.addProperty("dateOfBirth", dateFormat.format(it.time))
            }
        }

        return fetchedFields
    }

    override fun createNewVehicleWithDocument(
        vehicleDetails: JsonObject,
        nameAddress: JsonObject,
        info: VehicleDocument,
    ): List<Int> {

        fetchedFields.clear()

        // The model entry carries PathParams built from the scanned make and the default make,
        // which ties the model lookup to the make. Its result name, VEHICLE_MODELS, is the name
        // read back below.
        val valuesMatchers = listOf(
            MatchingValueParams(info.make, ConstantsLA.DEFAULT_MAKE_VALUE, LABackendOptionsKey.VEHICLE_MAKES.data.key),
            MatchingValueParams(info.model, ConstantsLA.DEFAULT_MODEL_VALUE, LABackendOptionsKey.VEHICLE_MODELS.data.key, PathParams("models", null, info.make, ConstantsLA.DEFAULT_MAKE_VALUE), "VEHICLE_MODELS"),
            MatchingValueParams(info.color, ConstantsLA.DEFAULT_COLOR_VALUE, LABackendOptionsKey.VEHICLE_COLORS.data.key),
        )
        StateSpecificOptionsStorage.matchOption(valuesMatchers)?.let { matchedData ->
            addPropertyIfExists(vehicleDetails, "make", matchedData, LABackendOptionsKey.VEHICLE_MAKES.data.type, "VEHICLE_MAKES", R.string.hint_make)
            addPropertyIfExists(vehicleDetails, "model", matchedData, LABackendOptionsKey.VEHICLE_MODELS.data.type, "VEHICLE_MODELS", R.string.hint_model)
            addPropertyIfExists(vehicleDetails, "color", matchedData, LABackendOptionsKey.VEHICLE_COLORS.data.type, "VEHICLE_COLORS", R.string.hint_color)
        }

        // Year and VIN are copied as scanned, with no dropdown matching.
        vehicleDetails.addProperty("year", info.year)
        vehicleDetails.addProperty("vin", info.vin)
        // Plate state and owner state both call orDefault on the same two fields, with the fields
        // in opposite order.
        addPropertyIfExists(vehicleDetails, "licensePlateState", info.plateState.orDefault(info.state), LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_license_plate_state)
        vehicleDetails.addProperty("licencePlateNo", info.plateNumber)
        addPropertyIfExists(nameAddress, "state", info.state.orDefault(info.plateState), LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_owner_state)

        // Only a registration carries the owner name, address and plate expiry. Other documents
        // leave those owner fields as they were.
        if (info is VehicleRegistration) {
            info.expiryDate?.let {
                // Only the year is kept; like the birth date formatter, this one runs in UTC.
                val fullYearFDate = SimpleDateFormat(AppConstants.YEAR_OUTPUT_FORMAT, Locale.US)
                fullYearFDate.timeZone = TimeZone.getTimeZone("UTC")
                vehicleDetails.addProperty("licensePlateExpiration", fullYearFDate.format(it.time))
            }
            nameAddress.addProperty("firstName", info.firstName)
            nameAddress.addProperty("middleName", info.middleName)
            nameAddress.addProperty("lastName", info.lastName)
            nameAddress.addProperty("street", info.street)
            nameAddress.addProperty("city", info.city)
            nameAddress.addProperty("zip", info.zipCode)
        }

        return fetchedFields
    }

    /**
     * Fills the same vehicle fields as createNewVehicleWithDocument, but the owner gets only the
     * state, even when the document is a registration.
     */
    override fun overwriteVehicleWithDocument(
        vehicleDetails: JsonObject,
        owner: JsonObject,
        vinInfo: VehicleDocument,
    ): List<Int> {

        fetchedFields.clear()

        val valuesMatchers = listOf(
            MatchingValueParams(vinInfo.make, ConstantsLA.DEFAULT_MAKE_VALUE, LABackendOptionsKey.VEHICLE_MAKES.data.key),
            MatchingValueParams(vinInfo.model, ConstantsLA.DEFAULT_MODEL_VALUE, LABackendOptionsKey.VEHICLE_MODELS.data.key, PathParams("models", null, vinInfo.make, ConstantsLA.DEFAULT_MAKE_VALUE), "VEHICLE_MODELS"),
            MatchingValueParams(vinInfo.color, ConstantsLA.DEFAULT_COLOR_VALUE, LABackendOptionsKey.VEHICLE_COLORS.data.key),
        )
        StateSpecificOptionsStorage.matchOption(valuesMatchers)?.let { matchedData ->
            addPropertyIfExists(vehicleDetails, "make", matchedData, LABackendOptionsKey.VEHICLE_MAKES.data.type, "VEHICLE_MAKES", R.string.hint_make)
            addPropertyIfExists(vehicleDetails, "model", matchedData, LABackendOptionsKey.VEHICLE_MODELS.data.type, "VEHICLE_MODELS", R.string.hint_model)
            addPropertyIfExists(vehicleDetails, "color", matchedData, LABackendOptionsKey.VEHICLE_COLORS.data.type, "VEHICLE_COLORS", R.string.hint_color)
        }

        vehicleDetails.addProperty("year", vinInfo.year)
        vehicleDetails.addProperty("vin", vinInfo.vin)
        addPropertyIfExists(vehicleDetails, "licensePlateState", vinInfo.plateState.orDefault(vinInfo.state), LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_license_plate_state)
        vehicleDetails.addProperty("licencePlateNo", vinInfo.plateNumber)
        addPropertyIfExists(owner, "state", vinInfo.state.orDefault(vinInfo.plateState), LABackendOptionsKey.STATES_PROVINCES_AND_MEXICO, R.string.hint_owner_state)

        return fetchedFields
    }

    /**
     * Stores one entry from a batch match result. When resultName is present, the label is
     * recorded and the option is formatted for its type and added. Otherwise the key is removed,
     * so a value from an earlier scan does not stay behind.
     */
    private fun addPropertyIfExists(
        parent: JsonObject,
        key: String,
        matchedValues: JsonObject,
        type: BackendOptionsKeysType,
        resultName: String,
        label: Int,
    ) {
        if (matchedValues.has(resultName)) {
            fetchedFields.add(label)
            parent.add(
                key,
                Gson().toJsonTree(
                    BackendOptionsDictionary.formatOptionToSave(
                        matchedValues.get(
                            resultName
                        ), type
                    )
                )
            )
        } else {
            parent.remove(key)
        }
    }

    /**
     * Looks up one scanned value in a single dropdown. Null or blank input, or no option found,
     * leaves parent unchanged and records no label. This differs from the batch helper, which
     * removes the key.
     */
    private fun addPropertyIfExists(
        parent: JsonObject,
        key: String,
        matchingValue: String?,
        dropdown: BackendOptionsKey,
        label: Int,
    ) {
        if (matchingValue.isNullOrBlank().not()) {
            BackendOptionsDictionary.getOptionToSave(
                matchingValue,
                dropdown,
                null,
                true
            )?.let {
                fetchedFields.add(label)
                parent.add(key, it)
            }
        }
    }
}
