/*
 * Copies fields scanned from a driver licence or vehicle document into Gson JsonObject sections of
 * a form, shaping keys and values for the agency's state. The state is parsed once at
 * construction. It selects the key names through KeysFactory, the dropdown factories that map raw
 * scanned values, and the date and height formats. Each method mutates the JsonObjects passed in
 * and returns an empty list. The overwrite path writes plain vehicle fields through
 * Utils.setValueIfAvailable, whereas the create path calls addProperty directly.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ColorDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DriverLicenseClassFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.EyeColorDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.GenderDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ncic_color.NcicColorDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.enums.State
import com.dranonia.carfaxforpolice.ecrash_base.enums.driver_license_class.DriverLicenseClassCO
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory
import com.dranonia.carfaxforpolice.utils.Utils
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleRegistration
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * stateName defaults to the agency state from Settings. It must match a State constant name
 * exactly, because State.valueOf throws IllegalArgumentException otherwise and construction fails.
 */
class DefaultFormDataUpdater(stateName: String = Settings.getInstance().agencyState) : FormDataUpdater {

    private val currentState = State.valueOf(stateName)

    /**
     * The factories are built once for currentState and reused by every call on this updater.
     */
    private val driverLicenseClassFactory = DriverLicenseClassFactory(currentState)
    private val stateDropdownFactory = StateDropdownFactory(currentState)
    private val genderDropdownFactory = GenderDropdownFactory(currentState)
    // OH keeps the colour as an NCIC code under "ncicColor", where its vehicle form reads it.
    private val colorKey = if (currentState == State.OH) "ncicColor" else "color"
    /**
     * This must stay paired with colorKey. For OH, the "ncicColor" key goes with the NCIC factory;
     * for every other state, "color" goes with ColorDropdownFactory.
     */
    private val colorDropdownFactory: DropdownFactory = if (currentState == State.OH) NcicColorDropdownFactory(currentState) else ColorDropdownFactory(currentState)
    private val eyeColorDropdownFactory = EyeColorDropdownFactory(currentState)

    override fun saveDriver(license: JsonObject, nameAndAddress: JsonObject, driverLicense: DriverLicense): List<Int> {
        nameAndAddress.addProperty("firstName", driverLicense.firstName)
        nameAndAddress.addProperty("middleName", driverLicense.middleName)
        // CO writes the street under "streetName", and all other states write it under
        // "streetAddress".
        nameAndAddress.addProperty(KeysFactory.getStreetAddressKey(currentState), driverLicense.street)
        license.addProperty(KeysFactory.getDriverLicenseNumberKey(currentState), driverLicense.idNumber)
        // For CO, height is split into two fields and weight is stored without a unit. The class
        // is mapped through DriverLicenseClassCO instead of a dropdown factory.
        if (currentState == State.CO) {

            // height is given in inches, split into feet and remaining inches
            driverLicense.height?.let {
                // For example, a height of 70 gives heightFeet "5" (70 / 12) and heightInches "10"
                // (70 % 12).
                license.addProperty("heightFeet", String.format(Locale.US, "%d", driverLicense.height!!.toInt() / 12))
                license.addProperty("heightInches", String.format(Locale.US, "%d", driverLicense.height!!.toInt() % 12))
            }
            license.addProperty("weight", driverLicense.weight)
            Utils.populateFieldIfExists(license, "class", DriverLicenseClassCO.getValue(driverLicense.vehicleClass))
        } else {
            driverLicense.height?.let {
                // Non-CO states get one string, so 70 becomes "5 ft 10 in".
                license.addProperty(
                    "height", String.format(
                        Locale.US,
                        "%d ft %d in", driverLicense.height!!.toInt() / 12, driverLicense.height!!.toInt() % 12
                    )
                )
            }
            // The weight gets a unit suffix, so 180 becomes "180 lb".
            license.addProperty("weight", "${driverLicense.weight} lb")
            Utils.populateFieldIfExists(license, "class", driverLicense.vehicleClass, driverLicenseClassFactory)
        }
        nameAndAddress.addProperty("lastName", driverLicense.lastName)
        Utils.populateFieldIfExists(nameAndAddress, "state", driverLicense.state, stateDropdownFactory)
        nameAndAddress.addProperty("city", driverLicense.city)
        nameAndAddress.addProperty("zip", driverLicense.zipCode)
        // The licence's state is written twice, once to the address section and once to the
        // licence section, and both go through the same state dropdown factory.
        Utils.populateFieldIfExists(license, "state", driverLicense.state, stateDropdownFactory)
        license.addProperty("hair", driverLicense.hairColor)
        Utils.populateFieldIfExists(license, "eyes", driverLicense.eyeColor, eyeColorDropdownFactory)
        Utils.populateFieldIfExists(license, "gender", driverLicense.sex, genderDropdownFactory)
        // A new formatter is made per call. Because it uses UTC, the written day is the stored
        // instant's UTC date, whatever the device's time zone is.
        val sdf = SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // dateOfBirth is required, and a null value throws at the !! before anything is returned.
        license.addProperty("dateOfBirth", sdf.format(driverLicense.dateOfBirth!!.time))
        // Nothing is reported back, and every method in this class returns an empty list.
        return emptyList()
    }

    /**
     * Uses the same name, address, gender and birth-date mapping as saveDriver but leaves out the
     * licence number, physical traits and class. A null licence leaves both objects untouched.
     */
    override fun addPassengerInfo(
        license: JsonObject,
        nameAndAddress: JsonObject,
        driverLicense: DriverLicense?
    ): List<Int> {
        driverLicense?.let {
            nameAndAddress.addProperty("firstName", driverLicense.firstName)
            nameAndAddress.addProperty("middleName", driverLicense.middleName)
            nameAndAddress.addProperty(KeysFactory.getStreetAddressKey(currentState), driverLicense.street)

            nameAndAddress.addProperty("lastName", driverLicense.lastName)
            Utils.populateFieldIfExists(nameAndAddress, "state", driverLicense.state, stateDropdownFactory)
            nameAndAddress.addProperty("city", driverLicense.city)
            nameAndAddress.addProperty("zip", driverLicense.zipCode)

            Utils.populateFieldIfExists(license, "gender", driverLicense.sex, genderDropdownFactory)
            val sdf = SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // A licence that is present but has no birth date throws here, unlike the null-licence
            // case.
            license.addProperty("dateOfBirth", sdf.format(driverLicense.dateOfBirth!!.time))

            return emptyList()
        }
        return emptyList()
    }

    /**
     * Fills a new vehicle section and the owner's address section from a scanned document.
     * Registration-only fields are added when info is a VehicleRegistration.
     */
    override fun createNewVehicleWithDocument(
        vehicleDetails: JsonObject,
        nameAddress: JsonObject,
        info: VehicleDocument
    ): List<Int> {
        vehicleDetails.addProperty("make", info.make)
        vehicleDetails.addProperty("model", info.model)
        vehicleDetails.addProperty("year", info.year)
        Utils.populateFieldIfExists(vehicleDetails, colorKey, info.color, colorDropdownFactory)
        vehicleDetails.addProperty("vin", info.vin)
        // The plate state falls back to the document's state when it is null or blank, so
        // plateState "" with state "TX" writes "TX". The owner state below uses the reverse
        // preference.
        Utils.populateFieldIfExists(
            vehicleDetails,
            "state",
            info.plateState.orDefault(info.state),
            stateDropdownFactory
        )
        vehicleDetails.addProperty("licencePlateNo", info.plateNumber)
        Utils.populateFieldIfExists(nameAddress, "state", info.state.orDefault(info.plateState), stateDropdownFactory)

        if (info is VehicleRegistration) {
            // CO keeps the month, day and year of the expiry, while other states write the month
            // and year only.
            val sdf = if (currentState == State.CO) {
                SimpleDateFormat("MM/dd/yyyy", Locale.US)
            } else {
                SimpleDateFormat("MM/yyyy", Locale.US)
            }
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            info.expiryDate?.let {
                // The key depends on the state, and the field is skipped when expiryDate is null:
                // plateExpDate for CO, tagYear for GA, plateExpiration for LA, and
                // dateOfExpiration otherwise.
                vehicleDetails.addProperty(KeysFactory.getPlateExpirationKey(currentState), sdf.format(it.time))
            }
            // Owner name and address come only from a registration, so other documents leave these
            // fields of the owner section as they were.
            nameAddress.addProperty("firstName", info.firstName)
            nameAddress.addProperty("middleName", info.middleName)
            nameAddress.addProperty("lastName", info.lastName)
            nameAddress.addProperty(KeysFactory.getStreetAddressKey(currentState), info.street)
            nameAddress.addProperty("city", info.city)
            nameAddress.addProperty("zip", info.zipCode)
        }
        return emptyList()
    }

    /**
     * Updates an existing vehicle and its owner from a scanned document. The owner's state is
     * reset from the document and its "country" entry removed before the vehicle fields are
     * updated.
     */
    override fun overwriteVehicleWithDocument(vehicleDetails: JsonObject, owner: JsonObject, vinInfo: VehicleDocument): List<Int> {
        Utils.populateFieldIfExists(owner, "state", vinInfo.state.orDefault(vinInfo.plateState), stateDropdownFactory)
        owner.remove("country")

        Utils.setValueIfAvailable(vehicleDetails, "make", vinInfo.make)
        Utils.setValueIfAvailable(vehicleDetails, "licencePlateNo", vinInfo.plateNumber)
        Utils.populateFieldIfExists(
            vehicleDetails,
            "state",
            vinInfo.plateState.orDefault(vinInfo.state),
            stateDropdownFactory
        )
        Utils.setValueIfAvailable(vehicleDetails, "model", vinInfo.model)
        Utils.setValueIfAvailable(vehicleDetails, "year", vinInfo.year)
        Utils.setValueIfAvailable(vehicleDetails, "vin", vinInfo.vin)
        // The colour is mapped only when the document has a non-empty value, so an empty scan
        // never reaches the colour factory or replaces the stored colour.
        if (!vinInfo.color.isNullOrEmpty()) {
            Utils.populateFieldIfExists(vehicleDetails, colorKey, vinInfo.color, colorDropdownFactory)
        }

        return emptyList()
    }

}
