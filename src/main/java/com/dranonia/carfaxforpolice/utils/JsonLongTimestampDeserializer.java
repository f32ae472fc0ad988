/*
 * Gson deserializer that reads a JSON number as milliseconds since the epoch and wraps it in a
 * Date, so 1000 is one second after the epoch; JSON null yields null.
 */
package com.dranonia.carfaxforpolice.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonLongTimestampDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement jElement, Type typeF, JsonDeserializationContext context )
            throws JsonParseException {
        if (jElement.isJsonNull()) {
            return null;
        }
        return new Date(jElement.getAsLong());
    }
}
