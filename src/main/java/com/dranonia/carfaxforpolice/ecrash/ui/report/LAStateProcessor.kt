/*
 * Moves the LA entry to the front of the state dropdown's "group" array, editing the first options
 * object in place. Only the first group entry is checked for a "key", and if LA is missing or
 * already first, nothing changes.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report

import com.dranonia.carfaxforpolice.ecrash_base.enums.State
import com.google.gson.Gson
import com.google.gson.JsonArray

object LAStateProcessor {

    /**
     * populate States dropdown data with LA state as first option
     */
    fun callback(options: JsonArray) {
        try {
            val stateDropdownObject = options.get(0).asJsonObject
            if (stateDropdownObject.has("group")) {
                val groupArray = stateDropdownObject.get("group").asJsonArray
                if (groupArray.get(0).asJsonObject.has("key")) {
                    val laState = groupArray.find { it.asJsonObject.get("key").asString == State.LA.toString() }
                    // For example, keys [AL, LA, TX] become [LA, AL, TX]; the filter drops every
                    // LA entry, so duplicate LA entries collapse to one.
                    if (laState != null && groupArray.indexOf(laState) != 0) {
                        val newGroupArray = listOf(laState)
                        val remainingStates = groupArray.filter { it.asJsonObject.get("key").asString != State.LA.toString() }
                        stateDropdownObject.add("group", Gson().toJsonTree(newGroupArray + remainingStates).asJsonArray)
                    }
                }
            }
        } catch (e: Exception) {
            //ignore
        }
    }

}
