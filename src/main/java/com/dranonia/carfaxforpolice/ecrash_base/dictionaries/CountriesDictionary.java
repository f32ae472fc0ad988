/*
 * Singleton list of countries, enabled only when the agency state is CO. setValues builds Country
 * entries from code and description fields, sorts them by code, and then copies their display
 * values into stringValues in that order.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dictionaries;

import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.pojo.DictionaryElement;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries.Country;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

import java.util.Collections;
import java.util.List;

public class CountriesDictionary extends BaseDictionary<Country> {

    private static CountriesDictionary instance;
    private static final String ID = "countryDependencyTerritoryCode";
    private static final String DESCRIPTION = "countryDependencyTerritoryDesc";
    private static final String SORT_BY = "countryDependencyTerritory";

    private CountriesDictionary() {
        super("country", DictionaryKey.COUNTRIES, State.CO);
        sortByColumn = SORT_BY;
    }

    public static CountriesDictionary getInstance() {
        // Created lazily on first use and shared afterwards, so its lists persist across loads.
        if (instance == null) {
            instance = new CountriesDictionary();
        }
        return instance;
    }

    @Override
    public void setValues(List<DictionaryElement> values) {
        // Appends to the existing lists, so a second call adds duplicate entries. A missing field
        // in an element throws.
        for (DictionaryElement element : values) {
            Country object = new Country(element.getValue().get(ID).getAsString(), element.getValue().get(DESCRIPTION).getAsString());
            this.values.add(object);
        }
        sortValuesByKey();
        for (Country object : this.values) {
            stringValues.add(object.getValue());
        }
    }

    private void sortValuesByKey() {
        // Numeric codes come first in ascending order, then non-numeric codes in string order.
        // Example: "10", "2", "AB" sort to "2", "10", "AB".
        Collections.sort(values, (o1, o2) -> {
            Integer first = tryParse(o1.getKey());
            Integer second = tryParse(o2.getKey());
            if (first == null && second == null) {
                return o1.getKey().compareTo(o2.getKey());
            } else if (first == null) {
                return 1;
            } else if (second == null) {
                return -1;
            }
            return first - second;
        });
    }

    private Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isEnabled() {
        // State.valueOf throws when the stored agency state is not the name of a State constant.
        return State.valueOf(Settings.getInstance().getAgencyState()) == State.CO;
    }
}
