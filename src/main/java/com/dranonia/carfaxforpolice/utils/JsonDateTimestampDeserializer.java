/*
 * Gson deserializer that parses a JSON string in the form yyyy-MM-dd'T'HH:mm:ss.SSS followed by a
 * time-zone name into a Date, and returns null for JSON null.
 */
package com.dranonia.carfaxforpolice.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonDateTimestampDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement jElement, Type typeF, JsonDeserializationContext context )
            throws JsonParseException {
        if (jElement.isJsonNull()) {
            return null;
        }

        String date = jElement.getAsString();
        // A new formatter is built on each call, so calls share no formatter state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            // A string that doesn't match is logged and yields null instead of a
            // JsonParseException.
            e.printStackTrace();
        }
        return null;
    }
}
