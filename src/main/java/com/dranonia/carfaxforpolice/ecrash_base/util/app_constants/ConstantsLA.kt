/*
 * Fixed fallback strings for gender, colour, driver licence class, make and model, kept as
 * compile-time constants in one object.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.app_constants

object ConstantsLA {
    const val DEFAULT_GENDER_VALUE = "Unknown"
    const val DEFAULT_COLOR_VALUE = "Unknown"
    const val DEFAULT_DRIVER_LICENSE_CLASS_VALUE = "None"
    const val DEFAULT_MAKE_VALUE = "Other"
    const val DEFAULT_MODEL_VALUE = "Other"
}
