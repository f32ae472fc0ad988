/*
 * Lets an implementing type report a missing VIN to New Relic, tagged with where it occurred, its
 * class name, the current user ID and a JSON snapshot of itself.
 */
package com.dranonia.carfaxforpolice.utils.new_relic

import com.dranonia.carfaxforpolice.Settings
import com.google.gson.GsonBuilder
import com.newrelic.agent.android.instrumentation.GsonInstrumentation

interface NewRelicLoggable {

    fun logVinNotAvailable(occurredIn: String) {
        // Only fields marked with @Expose are serialized, so unannotated fields never reach the
        // event.
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        val json = GsonInstrumentation.toJson(gson, this)
        val mapOfData = mapOf<String, Any?>(
            "occuredIn" to occurredIn,
            "entityType" to this.javaClass.canonicalName,
            "data" to json,
            "userID" to Settings.getInstance().userId
        )
        CfpNewRelic.recordVinNotAvailable(mapOfData)
    }

}
