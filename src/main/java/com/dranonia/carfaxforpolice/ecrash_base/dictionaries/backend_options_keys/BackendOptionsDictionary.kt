/*
 * Turns the JSON option arrays held in StateSpecificOptionsStorage into dropdown entries, and
 * turns a picked entry back into the JSON that gets saved. Both getDropdownOptions and
 * getOptionToSave go through getOptions. It reads the array under the key's data.key, can narrow
 * it to a nested sub-list chosen by matchingValue, and returns an empty array on any failure. A
 * grouped array, one whose first element is an object with a group field, is flattened so that
 * each child carries its parent's value as groupName. The key's type then decides whether an entry
 * shows as a plain string, a bare value or "key - value".
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendDropdownGroupOption
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKeysType
import com.dranonia.carfaxforpolice.utils.new_relic.CfpNewRelic
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.Locale

object BackendOptionsDictionary {

    private const val KEY_VALUE_SEPARATOR = "-"
    private const val GROUP_NAME = "groupName"
    private const val ORIGINAL_VALUE = "originalValue"
    const val KEY = "key"
    const val VALUE = "value"
    const val GROUP = "group"

    fun getDropdownOptions(
        optionsKey: BackendOptionsKey,
        matchingValue: String? = null,
        optionsProcessor: ((JsonArray) -> Unit)? = null,
    ): List<Any> {
        // With no stored options the result is empty before any parsing is tried.
        val options = StateSpecificOptionsStorage.options ?: return emptyList()

        val data = optionsKey.data
        try {
            return if (options.has(data.key)) {
                val optionsResult = getOptions(optionsKey, matchingValue, optionsProcessor)
                // A grouped array yields BackendDropdownGroupOption items. A flat array yields
                // strings, and entries whose shape does not fit the type are dropped.
                if (areOptionsWithGroups(optionsResult)) {
                    formatListOptionToOptionWithGroup(optionsResult, data.type)
                } else {
                    optionsResult.mapNotNull { formatListOptionToString(it, data.type) }
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            // Any exception while formatting is reported with the key, matching value, user id and
            // message, and then the method falls through to an empty list.
            val map = mapOf(
                "optionsKey" to optionsKey,
                "matchingValue" to matchingValue,
                "userID" to Settings.getInstance().userId,
                "errorMessage" to e.message
            )
            CfpNewRelic.recordBackendOptionsParsingError(map)
        }
        return emptyList()
    }

    /**
     * This display string is used both for listing and for exact matching in getOptionToSave and
     * getOptions, and it is null when the element's shape does not fit the type. Example:
     * {key:"CA", value:"California"} gives "CA - California" for KEY_VALUE_ORIGINAL_VALUE and
     * "California" for KEY_VALUE.
     */
    private fun formatListOptionToString(
        option: JsonElement, type: BackendOptionsKeysType
    ): String? {
        return when (type) {
            BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE -> if (option is JsonObject && option.has(
                    KEY
                ) && option.has(VALUE)
            ) getKeyValue(option[KEY].asString, option[VALUE].asString)
            else null

            BackendOptionsKeysType.KEY_VALUE -> if (option is JsonObject && option.has(KEY) && option.has(
                    VALUE
                )
            ) option[VALUE].asString else null

            BackendOptionsKeysType.STRING -> if (option is JsonPrimitive) option.asString else null
            else -> null
        }
    }

    /**
     * A child without key, value or groupName makes the asString calls throw, and
     * getDropdownOptions catches that.
     */
    private fun formatListOptionToOptionWithGroup(
        options: JsonArray, type: BackendOptionsKeysType
    ): List<BackendDropdownGroupOption> = flattenGroups(options).map {
        val formattedValue =
            if (type == BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE) getKeyValue(
                it.asJsonObject[KEY].asString, it.asJsonObject[VALUE].asString
            ) else it.asJsonObject[VALUE].asString
        BackendDropdownGroupOption(
            it.asJsonObject[KEY].asString,
            formattedValue,
            it.asJsonObject[GROUP_NAME].asString
        )
    }

    /**
     * Unlike formatListOptionToString, both key-value types show only the value here. A saved
     * KEY_VALUE_ORIGINAL_VALUE object, whose value is already "key - value", therefore displays
     * that combined text.
     */
    fun formatSelectedOptionToDisplayText(
        option: JsonElement, type: BackendOptionsKeysType
    ): String? = when (type) {
        BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE, BackendOptionsKeysType.KEY_VALUE -> if (option is JsonObject && option.has(
                VALUE
            )
        ) option[VALUE].asString else null

        BackendOptionsKeysType.STRING -> if (option is JsonPrimitive) option.asString else null
        else -> null
    }

    fun getOptionToSave(
        option: String?,
        dropdown: BackendOptionsKey,
        matchingValue: String? = null,
        searchEverywhere: Boolean = false
    ): JsonElement? {
        val options = StateSpecificOptionsStorage.options
        val data = dropdown.data
        // A null selection, or a bare "-" on its own, saves nothing.
        if (option == null || option == KEY_VALUE_SEPARATOR) return null

        return if (options != null && options.has(data.key)) {
            val optionsResult = getOptions(dropdown, matchingValue)
            val listOption =
                if (areOptionsWithGroups(optionsResult)) flattenGroups(optionsResult) else optionsResult
            // With searchEverywhere, a case-insensitive prefix match on key is tried first and
            // then one on value. Otherwise the option must equal the formatted display string
            // exactly.
            val searchResult = if (searchEverywhere) {
                listOption.firstOrNull { compare(KEY, option, it, data.type) }
                    ?: listOption.firstOrNull { compare(VALUE, option, it, data.type) }
            } else {
                listOption.firstOrNull { formatListOptionToString(it, data.type) == option }
            }

            // The match is rebuilt by formatOptionToSave and turned into a JsonElement, and no
            // match gives null.
            searchResult?.let { Gson().toJsonTree(formatOptionToSave(it, data.type)) }
        } else null
    }

    private fun compare(
        by: String,
        option: String,
        listOption: JsonElement,
        type: BackendOptionsKeysType
    ): Boolean {
        // For STRING types the element itself is the value and `by` is ignored. Example: option
        // "fo" matches "Ford" because "ford" starts with "fo".
        val valueFromListOption =
            if (type == BackendOptionsKeysType.STRING) listOption.asJsonPrimitive.asString
            else listOption.asJsonObject[by].asString

        return valueFromListOption.lowercase(Locale.ROOT)
            .startsWith(option.lowercase(Locale.ROOT))
    }

    /**
     * Each parent must be an object holding a group array. Each child object gets the parent's
     * value written into it as groupName in place, and then all groups are joined in their
     * original order.
     */
    private fun flattenGroups(options: JsonArray): List<JsonElement> =
        options.fold(mutableListOf<List<JsonElement>>()) { finalList, item ->
            finalList.add(item.asJsonObject[GROUP].asJsonArray.fold(mutableListOf<JsonElement>()) { finalGroup, groupOption ->
                groupOption.asJsonObject.add(GROUP_NAME, item.asJsonObject[VALUE])
                finalGroup.add(groupOption)
                finalGroup
            })
            finalList
        }.flatten()

    /**
     * Objects with both key and value, for non-STRING types, are rebuilt. KEY_VALUE_ORIGINAL_VALUE
     * keeps the raw value as originalValue and stores "key - value" as value. groupName is copied
     * over when present. Other input falls back to option?.asString, so null gives null.
     */
    fun formatOptionToSave(option: JsonElement?, type: BackendOptionsKeysType) =
        if (option is JsonObject && option.has(KEY) && option.has(VALUE) && type != BackendOptionsKeysType.STRING) {
            JsonObject().apply {
                add(KEY, option[KEY])
                when (type) {
                    BackendOptionsKeysType.KEY_VALUE_ORIGINAL_VALUE -> {
                        add(ORIGINAL_VALUE, option[VALUE])
                        add(
                            VALUE,
                            Gson().toJsonTree(getKeyValue(option[KEY].asString, option[VALUE].asString))
                        )
                    }

                    BackendOptionsKeysType.KEY_VALUE -> add(VALUE, option[VALUE])
                    else -> {}
                }
                if (option.has(GROUP_NAME)) add(GROUP_NAME, option[GROUP_NAME])
            }
        } else option?.asString

    private fun getOptions(
        dropdown: BackendOptionsKey, matchingValue: String?,
        optionsProcessor: ((JsonArray) -> Unit)? = null
    ) = try {
        val data = dropdown.data
        val options = StateSpecificOptionsStorage.options
        val optionsAll = options!![data.key].asJsonArray
        // The processor gets the full array before any narrowing and holds the same instance that
        // is read below.
        optionsProcessor?.invoke(optionsAll)
        var optionsResult: JsonArray? = optionsAll

        // When both a subDictionaryPath and a matchingValue are given, the result becomes the
        // nested array, under that path, of the parent whose display string equals matchingValue.
        // No match leaves null, and the !! below then ends in the catch, which returns an empty
        // array.
        if (data.subDictionaryPath != null && matchingValue != null) {
            optionsResult = optionsResult!!.firstOrNull {
                formatListOptionToString(it, data.type) == matchingValue
            }?.asJsonObject?.let { matchingObj ->
                matchingObj[data.subDictionaryPath]?.asJsonArray
            }
        }

        optionsResult!!
    } catch (e: Exception) {
        JsonArray()
    }

    /**
     * Example: key "CA" and value "California" give "CA - California", which is the same form as
     * the "-" check in getOptionToSave.
     */
    private fun getKeyValue(key: String, value: String) = "$key $KEY_VALUE_SEPARATOR $value"

    /**
     * Only the first element is checked, so the shape of the first entry decides how the whole
     * array is treated.
     */
    private fun areOptionsWithGroups(options: JsonArray): Boolean {
        if (options.size() == 0) return false
        return options.first().isJsonObject && options.first().asJsonObject.has(GROUP)
    }
}
