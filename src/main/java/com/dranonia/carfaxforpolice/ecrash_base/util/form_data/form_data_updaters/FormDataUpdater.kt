/*
 * Contract for copying scanned driver licence and vehicle document data into the JsonObject
 * sections of a form. Each method mutates the objects it is given and returns a list of Int.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters

import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument
import com.google.gson.JsonObject

interface FormDataUpdater {

    fun saveDriver(license: JsonObject, nameAndAddress: JsonObject, driverLicense: DriverLicense): List<Int>
    fun addPassengerInfo(
        license: JsonObject,
        nameAndAddress: JsonObject,
        driverLicense: DriverLicense?
    ): List<Int>

    fun createNewVehicleWithDocument(
        vehicleDetails: JsonObject,
        nameAddress: JsonObject,
        info: VehicleDocument
    ): List<Int>

    fun overwriteVehicleWithDocument(vehicleDetails: JsonObject, owner: JsonObject, vinInfo: VehicleDocument): List<Int>

    /**
     * Treats null, empty and whitespace-only strings alike: " ".orDefault("TX") gives "TX", while
     * "CA".orDefault("TX") keeps "CA". The default itself may be null.
     */
    fun String?.orDefault(defaultValue: String?): String? {
        return if (this.isNullOrBlank()) defaultValue else this
    }
}
