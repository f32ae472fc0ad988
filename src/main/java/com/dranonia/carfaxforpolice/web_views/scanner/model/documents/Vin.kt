/*
 * Holds a vehicle's nine identifying fields and writes them to a Parcel as nine strings.
 * readVehicle is an extension on VehicleDocument that reads that same nine-string prefix back, and
 * both Vin and VehicleRegistration use it. Every writer must keep the order state, plateState,
 * plateNumber, year, make, model, color, vin, bodyStyle.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

/**
 * A vehicle found by a quick-VIN lookup or scanned as a VIN. Only the @Expose fields go into the
 * VIN_NOT_AVAILABLE event.
 */
class Vin : VehicleDocument() {
    override var state: String = ""
    override var plateState: String = ""
    override var plateNumber: String = ""
    @Expose
    override var year: String = ""
    @Expose
    override var make: String = ""
    @Expose
    override var model: String = ""
    override var color: String = ""
    @Expose
    override var vin: String = ""
    override var bodyStyle: String = ""

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match readVehicle field for field, because a Parcel is read back strictly in
     * sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        arrayOf(state, plateState, plateNumber, year, make, model, color, vin, bodyStyle).forEach { parcel.writeString(it) }
    }

    class Creator : Parcelable.Creator<Vin> {
        /**
         * Vin writes nothing after the nine vehicle strings, so readVehicle alone rebuilds it.
         */
        override fun createFromParcel(parcel: Parcel): Vin = Vin().apply { readVehicle(parcel) }

        override fun newArray(size: Int): Array<Vin?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Vin> = Creator()
    }
}

/**
 * Reads the nine vehicle fields in the order writeToParcel wrote them.
 */
internal fun VehicleDocument.readVehicle(parcel: Parcel) {
    // Each read falls back to "", so a string written as null comes back empty rather than
    // breaking the non-null properties.
    state = parcel.readString() ?: ""
    plateState = parcel.readString() ?: ""
    plateNumber = parcel.readString() ?: ""
    year = parcel.readString() ?: ""
    make = parcel.readString() ?: ""
    model = parcel.readString() ?: ""
    color = parcel.readString() ?: ""
    vin = parcel.readString() ?: ""
    bodyStyle = parcel.readString() ?: ""
}
