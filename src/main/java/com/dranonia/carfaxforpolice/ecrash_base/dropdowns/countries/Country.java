/*
 * Dropdown entry type for countries that adds nothing to the key and value pair that DropdownValue
 * holds.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.countries;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;

public class Country extends DropdownValue {

    public Country(String key, String value) {
        super(key, value);
    }
}
