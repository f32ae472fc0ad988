/*
 * Dropdown entry for an NHTSA model that also records the identifier of the make it belongs to.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns.nhtsa_model;

import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownValue;

public class NhtsaModel extends DropdownValue {

    /**
     * Set once in the constructor and only exposed through getMakeId.
     */
    private String makeId;

    public NhtsaModel(String key, String value, String makeId) {
        super(key, value);
        this.makeId = makeId;
    }

    public String getMakeId() {
        return makeId;
    }
}
