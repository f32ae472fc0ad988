/*
 * An ObjectDropdown that also carries a group name and a key.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns

interface ObjectDropdownWithCategories : ObjectDropdown {
    val groupName: String?
    val key: String?
}
