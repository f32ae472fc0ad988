/*
 * Maps a State to the JSON property name that state's form uses for a shared field, so callers
 * keep one code path and only the key changes. Each lookup is a plain when-expression with a
 * common fallback for unlisted states.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys

import com.dranonia.carfaxforpolice.ecrash_base.enums.State

class KeysFactory {
    companion object {
        fun getDriverLicenseNumberKey(state: State) = when (state) {
            State.CO -> "licenseNumber"
            else -> "number"
        }

        fun getStreetAddressKey(state: State) = when (state) {
            State.CO -> "streetName"
            else -> "streetAddress"
        }

        fun getInsuranceExpirationKey(state: State) = when (state) {
            State.CO -> "expDate"
            else -> "expirationDate"
        }

        /**
         * Only this key has three state-specific names; for example, GA gets "tagYear" and TX
         * falls through to "dateOfExpiration".
         */
        fun getPlateExpirationKey(state: State) = when (state) {
            State.CO -> "plateExpDate"
            State.GA -> "tagYear"
            State.LA -> "plateExpiration"
            else -> "dateOfExpiration"
        }

        fun getDriverKey(state: State) = when (state) {
            State.CO -> "person"
            else -> "driver"
        }
    }
}
