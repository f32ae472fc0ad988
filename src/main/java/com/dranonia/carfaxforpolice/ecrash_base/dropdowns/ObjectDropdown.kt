/*
 * Contract for a dropdown option: its display text and the JSON object saved for it.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns

import com.google.gson.JsonObject

interface ObjectDropdown {
    val value: String?
    fun getAsJsonObject(): JsonObject?
}
