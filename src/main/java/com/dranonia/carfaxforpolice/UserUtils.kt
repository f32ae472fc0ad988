/*
 * Merges fresh user JSON into the stored Settings appUser: each top-level key of the response
 * replaces or adds its value, and stored keys absent from the response remain.
 */
package com.dranonia.carfaxforpolice

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class UserUtils {
    fun getUpdatedAppUser(userResponse: String): JsonObject {
        val parser = JsonParser()
        val newInfoObj = parser.parse(userResponse).asJsonObject
        val oldInfoObj = parser.parse(Settings.getInstance().appUser).asJsonObject

        for ((key) in newInfoObj.entrySet()) {
            val newVal = newInfoObj.get(key)

            if (newVal != null) {
                oldInfoObj.add(key, newVal)
            }
        }

        return oldInfoObj
    }
}
