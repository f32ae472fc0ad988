/*
 * Routes each dropdown operation to the Colorado agency enum or the general one, based on the
 * state fixed at construction. Only State.CO selects InsuranceAgencyCO. A null or any other state
 * falls back to InsuranceAgency, so the list, lookup, JSON reading and dropdown type all stay
 * consistent within one factory.
 */
package com.dranonia.carfaxforpolice.ecrash_base.dropdowns

import com.dranonia.carfaxforpolice.ecrash_base.enums.State
import com.dranonia.carfaxforpolice.ecrash_base.enums.insuranceAgency.InsuranceAgency
import com.dranonia.carfaxforpolice.ecrash_base.enums.insuranceAgency.InsuranceAgencyCO
import com.google.gson.JsonObject

class InsuranceAgencyDropdownFactory(private var state: State?): DropdownFactory {
    override fun getStringValues(): Array<String> {
        return if(state == State.CO) InsuranceAgencyCO.getStringValues()
        else InsuranceAgency.getStringValues()
    }

    override fun findByValue(value: String): ObjectDropdown? {
        return if(state == State.CO) InsuranceAgencyCO.findByValue(value)
        else InsuranceAgency.findByValue(value)
    }

    override fun getDropdownType(): DropdownType {
        // CO entries carry a key alongside their label, so they are handled as object dropdowns,
        // while the general list is plain strings.
        return if(state == State.CO) DropdownType.OBJECT_DROPDOWN
        else DropdownType.STRING_DROPDOWN
    }

    override fun isStateSpecific(): Boolean {
        return state == State.CO
    }

    override fun getValueFromJsonObject(jsonObject: JsonObject): CharSequence {
        return if(state == State.CO) InsuranceAgencyCO.getValueFromJsonObject(jsonObject)
        else InsuranceAgency.getValueFromJsonObject(jsonObject)
    }

    // With "no proof" checked, the self-insured option is left out
    fun getFilteredStringValues(noProofChecked: Boolean): Array<String> {
        // Filtering happens only for CO; other states get the full general list whether or not no
        // proof is checked, and the filtered CO list still starts with NONE_OPTION.
        return if(state == State.CO) {
            if(!noProofChecked) return InsuranceAgencyCO.getStringValues()
            val stringValues = InsuranceAgencyCO.getStringValues()
            stringValues.filter { it != InsuranceAgencyCO.SELF_INSURED.value }.toTypedArray()
        } else InsuranceAgency.getStringValues()
    }
}
