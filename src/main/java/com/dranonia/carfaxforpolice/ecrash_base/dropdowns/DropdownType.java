/*
 * Marks whether a factory's choices are plain strings or ObjectDropdown values.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

public enum DropdownType {
    STRING_DROPDOWN, OBJECT_DROPDOWN
}
