package com.dranonia.carfaxforpolice.ecrash_base.enums.driver_license_class

import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants

object DriverLicenseClassCO {

    // Returns the first character when it is a license class A, B or C
    fun getValue(value: String?): String? {
        return if (!value.isNullOrEmpty()) {
            val string = value.subSequence(0, 1).toString()
            // The match ignores case, and the character is returned in its original case, so "b"
            // stays "b".
            if (string.matches(AppConstants.CO_LICENSE_CLASS_REGEX.toRegex())) string
            else null
        } else {
            null
        }
    }

}
