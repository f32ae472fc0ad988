/*
 * Binds the generic dictionary-backed dropdown factory to the shared NCIC color dictionary for a
 * given State.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ncic_color;

import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.NcicColorDictionary;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DictionaryDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

public class NcicColorDropdownFactory extends DictionaryDropdownFactory {

    public NcicColorDropdownFactory(State state) {
        // The dictionary comes from its singleton accessor, so every factory shares that one
        // instance whatever State is passed.
        super(state, NcicColorDictionary.getInstance());
    }
}
