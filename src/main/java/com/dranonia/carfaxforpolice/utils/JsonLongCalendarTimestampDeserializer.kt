/*
 * Gson deserializer that builds a Calendar from either epoch milliseconds or a
 * "yyyy-MM-dd'T'HH:mm:ss" string.
 */
package com.dranonia.carfaxforpolice.utils

import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class JsonLongCalendarTimestampDeserializer : JsonDeserializer<Calendar> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Calendar? {
        // The numeric form is tried first. If reading a long throws, the text form is parsed, and
        // null is returned when both fail.
        return parseFromLong(json) ?: parseFromString(json)
    }

    private fun parseFromLong(json: JsonElement): Calendar? {
        return try {
            val milliseconds = json.asLong
            val calendar = Calendar.getInstance()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            // The result is in UTC, so a value of 0 gives 1970-01-01 00:00 UTC.
            calendar.clear()
            calendar.timeInMillis = milliseconds
            calendar
        } catch (e: Exception) {
            LogUtil.LOGD("JsonLongCalendarTimestampDeserializer", e.localizedMessage)
            null
        }
    }

    private fun parseFromString(json: JsonElement): Calendar? {
        return try {
            val dateString = json.asString
            val cal: Calendar = Calendar.getInstance()
            // The pattern has no zone, so the string is read in the device's default time zone,
            // unlike the numeric path.
            cal.time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateString)
            cal
        } catch (e: Exception) {
            LogUtil.LOGD("JsonLongCalendarTimestampDeserializer", e.localizedMessage)
            null
        }
    }
}
