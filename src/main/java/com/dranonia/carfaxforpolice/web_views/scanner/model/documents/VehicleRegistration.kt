/*
 * Holds a scanned registration's nine vehicle fields plus the owner and expiry, and turns it into
 * a Parcel and back. writeToParcel writes the nine vehicle strings first and then the owner's six
 * strings and the Calendar. Creator reads the same prefix back through readVehicle from Vin.kt,
 * then the rest in the same order. Any field added, removed or reordered must change both sides
 * together.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

/**
 * A scanned vehicle registration: the vehicle plus its owner's name and address and the plate's
 * expiry date.
 */
class VehicleRegistration : VehicleDocument() {
    /**
     * These overrides start as "" and readVehicle turns a null read into "", so they never hold
     * null.
     */
    override var state: String = ""
    override var plateState: String = ""
    override var plateNumber: String = ""
    override var year: String = ""
    override var make: String = ""
    override var model: String = ""
    override var color: String = ""
    override var vin: String = ""
    override var bodyStyle: String = ""
    /**
     * The owner fields stay nullable: a null written by writeString reads back as null here.
     */
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var street: String? = null
    var city: String? = null
    var zipCode: String? = null
    var expiryDate: Calendar? = null

    /**
     * No file descriptors are written, so no flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The vehicle fields come first, in the order Vin writes them, then the owner and the expiry.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fifteen strings in a fixed order: the first nine are the prefix readVehicle reads, then
        // the six owner fields that createFromParcel reads right after it.
        arrayOf(state, plateState, plateNumber, year, make, model, color, vin, bodyStyle,
                firstName, middleName, lastName, street, city, zipCode).forEach { parcel.writeString(it) }
        // The Calendar goes in as a Serializable, and it may be null.
        parcel.writeSerializable(expiryDate)
    }

    class Creator : Parcelable.Creator<VehicleRegistration> {
        override fun createFromParcel(parcel: Parcel): VehicleRegistration = VehicleRegistration().apply {
            readVehicle(parcel)
            firstName = parcel.readString()
            middleName = parcel.readString()
            lastName = parcel.readString()
            street = parcel.readString()
            city = parcel.readString()
            zipCode = parcel.readString()
            // The cast is to a nullable Calendar, so a null expiry round-trips without a
            // ClassCastException.
            expiryDate = parcel.readSerializable() as Calendar?
        }

        override fun newArray(size: Int): Array<VehicleRegistration?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VehicleRegistration> = Creator()
    }
}
