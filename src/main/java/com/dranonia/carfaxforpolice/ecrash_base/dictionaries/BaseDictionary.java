/*
 * Holds the shared state of lookup tables fetched from the server and shown in dropdowns.
 * Subclasses fill values and stringValues in setValues. DictionaryLoader reads the package-level
 * fields isLoading, dictionaryKey, dictionaryState and sortByColumn to build and guard the
 * request. formDataKey names the field of a form JSON object that holds the saved choice.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDictionary<T extends ObjectDropdown> {

    List<T> values = new ArrayList<>();
    /**
     * Display strings offered to the dropdown, kept alongside values by the subclasses.
     */
    List<String> stringValues = new ArrayList<>();
    /**
     * Set and cleared by DictionaryLoader so that only one request per dictionary runs at a time.
     */
    boolean isLoading = false;
    /**
     * Sent as the sort parameter of the request; it stays empty unless a subclass sets it.
     */
    String sortByColumn = "";
    private String formDataKey;
    DictionaryKey dictionaryKey;
    State dictionaryState;

    BaseDictionary(String formDataKey, DictionaryKey dictionaryKey, State state) {
        this.formDataKey = formDataKey;
        this.dictionaryKey = dictionaryKey;
        this.dictionaryState = state;
    }

    public abstract void setValues(List<DictionaryElement> values);

    public String[] getStringValues() {
        return stringValues.toArray(new String[0]);
    }

    public boolean isEmpty() {
        // Counts as empty when either list is empty.
        return values.isEmpty() || stringValues.isEmpty();
    }

    /**
     * Expects the shape {formDataKey: {"value": primitive}}; for example, {"country": {"value":
     * "X"}} yields "X" in CountriesDictionary. Any other shape returns "".
     */
    public CharSequence getValueFromJsonObject(JsonObject jsonObject) {
        JsonElement jsonElement;
        if (jsonObject != null && jsonObject.get(formDataKey) != null && jsonObject.get(formDataKey).isJsonObject()) {
            jsonElement = jsonObject.get(formDataKey).getAsJsonObject().get("value");
            if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                return jsonElement.getAsString();
            }
        }
        return "";
    }

    /**
     * Matches on the display value, or on the code of an entry, and returns the first match, or
     * null when nothing matches.
     */
    public ObjectDropdown findByValue(String value) {
        for (T object : values) {
            // Because && binds tighter than ||, the key is compared only for DropdownValue
            // entries.
            if (object.getValue().equals(value) || object instanceof DropdownValue && ((DropdownValue) object).getKey().equals(value)) {
                return object;
            }
        }
        return null;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isEnabled() {
        // Defaults to false, so DictionaryLoader never requests a subclass that does not override
        // this.
        return false;
    }
}
