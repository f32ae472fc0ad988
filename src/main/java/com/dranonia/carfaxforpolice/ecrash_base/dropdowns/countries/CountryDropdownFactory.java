/*
 * Binds the generic dictionary-backed dropdown factory to the shared countries dictionary for a
 * given State.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries;

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.CountriesDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DictionaryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

public class CountryDropdownFactory extends DictionaryDropdownFactory {

    public CountryDropdownFactory(State state) {
        // The dictionary is taken from its singleton accessor, so every factory shares that one
        // instance whatever State is passed.
        super(state, CountriesDictionary.getInstance());
    }
}
