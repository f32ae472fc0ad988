/*
 * Holds a dictionary entry's id, key, state and JSON value, exposed read-only; nothing in this
 * class assigns the fields.
 */
package com.dranonia.carfaxforpolice.ecrash.pojo;

import com.google.gson.JsonObject;

public class DictionaryElement {

    private String dictId;
    private String dictKey;
    private String dictState;
    private JsonObject value;

    public String getKey() {
        return dictKey;
    }

    public String getId() {
        return dictId;
    }

    public String getState() {
        return dictState;
    }

    public JsonObject getValue() {
        return value;
    }
}
