/*
 * Picks the party-type list for the agency's configured state code and returns that shared static
 * list, not a copy.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

import java.util.List;

public class PartyTypeOptions {

    public static List<PartyTypeOption> get(){
        // The stored code is upper-cased before State.valueOf, so "pa" resolves to PA. Enum
        // valueOf throws IllegalArgumentException for a string that names no constant, so the
        // default branch below runs only for valid State values without a case here.
        State state = State.valueOf(Settings.getInstance().getAgencyState().toUpperCase());

        switch (state){
            case MA:
                // Referencing this field first triggers MAPartyType's class initialization, which
                // copies the default list and appends the skater entry.
                return MAPartyType.PARTY_TYPES;
            case AZ:
                return AZPartyType.PARTY_TYPES;
            case IL:
                return ILPartyType.PARTY_TYPES;
            case NY:
                return NYPartyType.PARTY_TYPES;
            case KS:
                return KSPartyType.PARTY_TYPES;
            case LA:
                return LAPartyType.PARTY_TYPES;
            case OH:
                return OHPartyType.PARTY_TYPES;
            case CO:
                return COPartyType.PARTY_TYPES;
            case PA:
                return PAPartyType.PARTY_TYPES;
            default:
                // Returned directly, so a caller that mutates this list changes it for every state
                // routed here and for MAPartyType copies made later.
                return DefaultPartyType.DEFAULT_PARTY_TYPES;
        }
    }
}
