/*
 * Dropdown entry built from backend data, exposing its display text as value and supplying no JSON
 * form.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdownWithCategories
import com.google.gson.JsonObject

class BackendDropdownGroupOption(
    override val key: String? = null,
    private val displayValue: String? = null,
    override val groupName: String? = null
) : ObjectDropdownWithCategories {
    override val value: String?
        get() = displayValue
    override fun getAsJsonObject(): JsonObject? = null
}
