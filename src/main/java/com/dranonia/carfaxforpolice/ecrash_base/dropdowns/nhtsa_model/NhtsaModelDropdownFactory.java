/*
 * Binds the generic dictionary-backed dropdown factory to the shared NHTSA model dictionary for a
 * given State.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_model;

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaModelDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DictionaryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

public class NhtsaModelDropdownFactory extends DictionaryDropdownFactory {

    public NhtsaModelDropdownFactory(State state) {
        // The dictionary comes from its singleton accessor, so every factory shares that one
        // instance whatever State is passed.
        super(state, NhtsaModelDictionary.getInstance());
    }
}
