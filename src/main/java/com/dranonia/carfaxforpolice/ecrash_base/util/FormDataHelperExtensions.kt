package com.dranonia.carfaxforpolice.ecrash_base.util

import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.google.gson.JsonObject

/**
 * The named-argument form of FormDataHelper.populateUIField: an option field shows its saved
 * option, any other field (shouldPopulateHardcodedValue or not) the value as stored.
 */
fun FormDataHelper.populateUIField(
    component: CustomInputEditTextView,
    jsonElement: String,
    jsonObject: JsonObject?,
    optionsKey: BackendOptionsKey? = null,
    shouldPopulateHardcodedValue: Boolean = false
) {
    if (optionsKey != null) {
        populateUIField(component, jsonElement, jsonObject, optionsKey)
    } else {
        populateUIField(component, jsonElement, jsonObject)
    }
}
