/*
 * Holds the fields read from a scanned driver license and carries them through an Android Parcel.
 * Because a Parcel is read by position, writeToParcel and Creator.createFromParcel must visit the
 * fields in exactly the same order. Nullable numbers and the map each carry a 0/1 presence flag
 * ahead of their data.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

class DriverLicense(
        val firstName: String?,
        val lastName: String?,
        val middleName: String?,
        val state: String?,
        val street: String?,
        val city: String?,
        val zipCode: String?,
        val country: String?,
        val eyeColor: String?,
        val vehicleClass: String?,
        val weight: Int?,
        val hairColor: String?,
        val idNumber: String?,
        val sex: String?,
        val dateOfBirth: Calendar?,
        val issueDate: Calendar?,
        val expirationDate: Calendar?,
        val height: Float?,
        val unmatched: Map<String, String?>?
) : BaseDocument {

    /**
     * Zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(middleName)
        parcel.writeString(state)
        parcel.writeString(street)
        parcel.writeString(city)
        parcel.writeString(zipCode)
        parcel.writeString(country)
        parcel.writeString(eyeColor)
        parcel.writeString(vehicleClass)
        // The presence flag comes first. A weight of 180 writes 1 and then 180, a null weight
        // writes only 0, and the reader skips the value when it sees 0.
        parcel.writeInt(if (weight == null) 0 else 1)
        weight?.let { parcel.writeInt(it) }
        parcel.writeString(hairColor)
        parcel.writeString(idNumber)
        parcel.writeString(sex)
        // Calendars go through Java serialization, so a null date is written as null and read back
        // as null.
        parcel.writeSerializable(dateOfBirth)
        parcel.writeSerializable(issueDate)
        parcel.writeSerializable(expirationDate)
        parcel.writeInt(if (height == null) 0 else 1)
        height?.let { parcel.writeFloat(it) }
        // Map layout is a flag, an entry count, then key and value strings in turn; {"A":"1"}
        // writes 1, 1, "A", "1".
        if (unmatched == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(unmatched.size)
            for ((key, value) in unmatched) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }
    }

    /**
     * Rebuilds a DriverLicense by reading values in the order writeToParcel wrote them; changing
     * one side without the other shifts every later field.
     */
    class Creator : Parcelable.Creator<DriverLicense> {
        override fun createFromParcel(parcel: Parcel): DriverLicense {
            return DriverLicense(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readSerializable() as Calendar?,
                    parcel.readSerializable() as Calendar?,
                    parcel.readSerializable() as Calendar?,
                    if (parcel.readInt() == 0) null else parcel.readFloat(),
                    if (parcel.readInt() == 0) null else parcel.run {
                        // This is the count written by writeToParcel, and LinkedHashMap keeps the
                        // entries in their written order.
                        val size = readInt()
                        val map: MutableMap<String, String?> = LinkedHashMap(size)
                        for (i in 0 until size) {
                            // The key is read before its value to match the write order, and a
                            // null key falls back to an empty string because map keys are
                            // non-null.
                            map[readString() ?: ""] = readString()
                        }
                        return@run map
                    })
        }

        override fun newArray(size: Int): Array<DriverLicense?> = arrayOfNulls(size)

    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which the Android framework looks up by
         * name when unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DriverLicense> = Creator()
    }
}
