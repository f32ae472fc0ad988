/*
 * Lists the general insurance agencies as display strings and reads a stored agency back from
 * JSON. Lookups compare text case-insensitively and return the enum's own label, so stored text
 * comes back in its canonical spelling.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.insuranceAgency

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.google.gson.JsonObject
import java.util.Locale

enum class InsuranceAgency(override val value: String) : ObjectDropdown {
    ALLSTATE("Allstate"),
    AMERICAN_FAMILY("American Family"),
    ERIE("Erie Insurance"),
    FARMERS("Farmers Insurance"),
    GEICO("Geico"),
    LIBERTY_MUTUAL("Liberty Mutual"),
    NATIONWIDE("Nationwide"),
    PROGRESSIVE("Progressive"),
    SELF_INSURED("Self-Insured"),
    STATE_FARM("State Farm"),
    TRAVELERS("Travelers"),
    USAA("USAA Insurance"),
    NONE("None"),
    OTHER("Other");

    override fun getAsJsonObject(): JsonObject {
        return JsonObject()
    }

    companion object {
        fun getValueFromJsonObject(jsonObject: JsonObject): CharSequence {
            return when {
                // A missing field or an empty string gives "", and unknown text also ends as ""
                // through orEmpty; for example "geico" gives "Geico", but "Acme" gives "".
                jsonObject["insuranceAgency"] == null -> ""
                jsonObject["insuranceAgency"].asString.isEmpty() -> ""
                else -> findByValue(jsonObject["insuranceAgency"].asString)?.value
                    .orEmpty()
            }
        }

        fun findByValue(value: String): InsuranceAgency? {
            // Both sides are lowercased with the default locale, so case differences never block a
            // match.
            return values().find { it.value.lowercase(Locale.getDefault()) == value.lowercase(Locale.getDefault()) }
        }

        fun getStringValues(): Array<String> {
            // NONE_OPTION goes first, then the 14 labels in declaration order, 15 entries in
            // total.
            return mutableListOf(AppConstants.NONE_OPTION).also {
                values().forEach { t ->
                    it.add(t.value)
                }
            }.toTypedArray()
        }
    }
}
