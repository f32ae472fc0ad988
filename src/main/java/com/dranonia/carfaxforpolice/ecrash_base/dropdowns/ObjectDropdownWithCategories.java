package com.dranonia.carfaxforpolice.ecrash_base.dropdowns;

/**
 * This entry also carries a group name and a key besides its value.
 */
public interface ObjectDropdownWithCategories extends ObjectDropdown{
    String getGroupName();
    String getKey();
    String getValue();
}
