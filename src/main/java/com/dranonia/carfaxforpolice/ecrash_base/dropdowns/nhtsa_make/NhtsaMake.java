/*
 * Dropdown entry type for NHTSA makes, holding only the key and value pair from DropdownValue.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_make;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;

public class NhtsaMake extends DropdownValue {

    public NhtsaMake(String key, String value) {
        super(key, value);
    }
}
