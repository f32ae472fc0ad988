/*
 * Colorado variant of the agency list, where each entry pairs a numeric string key with its label
 * and adds a "Not required" choice. Entries serialize to a key/value JSON object through Utils.
 * Reading accepts either that object form or a bare string, so stored data in both shapes can be
 * loaded back into a label.
 */
package com.dranonia.carfaxforpolice.ecrash_base.enums.insuranceAgency

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.utils.Utils
import com.google.gson.JsonObject

enum class InsuranceAgencyCO(private val key: String, override val value: String) : ObjectDropdown {
    ALLSTATE("0", "Allstate"),
    AMERICAN_FAMILY("1", "American Family"),
    ERIE("2", "Erie Insurance"),
    FARMERS("3", "Farmers Insurance"),
    GEICO("4", "Geico"),
    LIBERTY_MUTUAL("5", "Liberty Mutual"),
    NATIONWIDE("6", "Nationwide"),
    PROGRESSIVE("7", "Progressive"),
    SELF_INSURED("8", "Self-Insured"),
    STATE_FARM("9", "State Farm"),
    TRAVELERS("10", "Travelers"),
    USAA("11", "USAA Insurance"),
    NONE("12", "None"),
    OTHER("13", "Other"),
    NOT_REQUIRED("14", "Not required");

    override fun getAsJsonObject(): JsonObject {
        // Putting the key and the label together means the key travels with the saved selection.
        return Utils.getSimpleJsonObject(key, value)
    }

    companion object {
        fun getValueFromJsonObject(jsonObject: JsonObject): CharSequence {
            return when {
                jsonObject["insuranceAgency"] == null -> ""
                // For the object form, the stored "value" text is returned as is, without checking
                // it against the enum.
                jsonObject["insuranceAgency"].isJsonObject && jsonObject["insuranceAgency"].asJsonObject["value"] != null -> {
                    jsonObject["insuranceAgency"].asJsonObject["value"].asString
                }
                jsonObject["insuranceAgency"].asString.isEmpty() -> ""
                else -> findByValue(jsonObject["insuranceAgency"].asString)?.value
                    .orEmpty()
            }
        }

        fun findByValue(value: String): InsuranceAgencyCO? {
            return values().find {
                // Each entry offers its label and its key as candidates to Utils.findByValue; the
                // first entry it accepts is returned, or null if none is accepted.
                Utils.findByValue(
                    value,
                    listOf(it.value, it.key, it.value)
                )
            }
        }

        fun getStringValues(): Array<String> {
            // NONE_OPTION leads, followed by all 15 labels including "Not required", for 16
            // entries in total.
            return mutableListOf(AppConstants.NONE_OPTION).also {
                values().forEach { t ->
                    it.add(t.value)
                }
            }.toTypedArray()
        }
    }
}
