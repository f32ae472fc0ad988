package com.dranonia.carfaxforpolice.ecrash_base.enums.driver_license_class

object DriverLicenseClassCO {

    // Returns the first character when it is a license class A, B or C
    fun getValue(value: String?): String? {
        return if (!value.isNullOrEmpty()) {
            val string = value.subSequence(0, 1).toString()
            // The match ignores case, and the character is returned in its original case, so "b"
            // stays "b".
            if (string.matches("[ABCabc]{1}".toRegex())) string
            else null
        } else {
            null
        }
    }

}
