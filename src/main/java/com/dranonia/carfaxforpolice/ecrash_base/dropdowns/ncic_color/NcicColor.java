/*
 * Dropdown entry type for NCIC colors, holding only the key and value pair from DropdownValue.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ncic_color;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;

public class NcicColor extends DropdownValue {

    public NcicColor(String key, String value) {
        super(key, value);
    }
}
