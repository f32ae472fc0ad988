/*
 * Names each server dictionary; getAsString gives the string passed to the dictionary request.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

public enum DictionaryKey {

    MAKES("makes"),
    MODELS("models"),
    COLORS("vehicleColorCodes"),
    COUNTRIES("countryDependencyTerritory");

    private String key;

    DictionaryKey(String key) {
        this.key = key;
    }

    public String getAsString() {
        return key;
    }
}
