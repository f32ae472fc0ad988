/*
 * Binds the generic dictionary-backed dropdown factory to the shared NHTSA make dictionary for a
 * given State.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_make;

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NhtsaMakeDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DictionaryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

public class NhtsaMakeDropdownFactory extends DictionaryDropdownFactory {

    public NhtsaMakeDropdownFactory(State state) {
        // The dictionary comes from its singleton accessor, so every factory shares that one
        // instance whatever State is passed.
        super(state, NhtsaMakeDictionary.getInstance());
    }
}
