/*
 * Holds one shared Gson that parses incoming scanner messages, with
 * JsonLongCalendarTimestampDeserializer registered for Calendar-typed fields.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model

import com.dranonia.carfaxforpolice.utils.JsonLongCalendarTimestampDeserializer
import com.google.gson.GsonBuilder
import java.util.Calendar

object GsonParser {
    val instance = GsonBuilder()
        .registerTypeAdapter(
            Calendar::class.java,
            JsonLongCalendarTimestampDeserializer())
        .create()
}
