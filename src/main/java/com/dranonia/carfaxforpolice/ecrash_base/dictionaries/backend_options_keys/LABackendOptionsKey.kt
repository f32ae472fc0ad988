/*
 * Gives each entry of this enum the storage key and formatting type that BackendOptionsDictionary
 * uses to find and render its options. Every entry uses KEY_VALUE_ORIGINAL_VALUE except
 * INSURANCE_AGENCIES, which is a plain STRING list, so its saved selection is a bare string rather
 * than an object.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKeysStruct
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKeysType

enum class LABackendOptionsKey : BackendOptionsKey {
    DRIVER_LICENSE_GENDER, STATES_PROVINCES_AND_MEXICO, VEHICLE_COLORS, VEHICLE_MAKES,
    VEHICLE_MODELS, DRIVER_LICENSE_RACE, DRIVER_LICENSE_CLASS, DRIVER_LICENSE_TYPE,
    DRIVER_LICENSE_STATUS, DRIVER_LICENSE_ETHNICITY, INSURANCE_AGENCIES;

    /**
     * data builds a new struct on each access. The key string must match a top-level name in the
     * stored options JSON, or both lookup methods return empty or null.
     */
    override val data: BackendOptionsKeysStruct get() = when (this) {
        DRIVER_LICENSE_GENDER -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_GENDER", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        STATES_PROVINCES_AND_MEXICO -> BackendOptionsKeysStruct(
            "STATES_PROVINCES_AND_MEXICO", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        VEHICLE_COLORS -> BackendOptionsKeysStruct(
            "VEHICLE_COLORS", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        VEHICLE_MAKES -> BackendOptionsKeysStruct(
            "VEHICLE_MAKES", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )
        // VEHICLE_MODELS reads the same VEHICLE_MAKES array but passes "models" as its
        // sub-dictionary path. Its list is the nested models array of the make whose "key - value"
        // text equals the matchingValue given, and without a matchingValue it falls back to the
        // makes themselves.
        VEHICLE_MODELS -> BackendOptionsKeysStruct(
            "VEHICLE_MAKES", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE, "models"
        )


        DRIVER_LICENSE_RACE -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_RACE", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        DRIVER_LICENSE_CLASS -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_CLASS", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        DRIVER_LICENSE_TYPE -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_TYPE", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        DRIVER_LICENSE_STATUS -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_STATUS", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        DRIVER_LICENSE_ETHNICITY -> BackendOptionsKeysStruct(
            "DRIVER_LICENSE_ETHNICITY", BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE
        )

        INSURANCE_AGENCIES -> BackendOptionsKeysStruct(
            "INSURANCE_AGENCIES", BackendOptionsKeysType.STRING
        )
    }
}
