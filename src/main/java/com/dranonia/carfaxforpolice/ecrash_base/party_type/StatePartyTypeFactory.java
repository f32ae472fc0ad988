/*
 * Maps a state code string to its StatePartyType subclass, and any other State constant gets
 * DefaultPartyType. State.valueOf needs the exact enum constant name; unknown text throws
 * IllegalArgumentException and null throws NullPointerException, before the switch is reached.
 */
package com.dranonia.carfaxforpolice.ecrash_base.party_type;

import com.dranonia.carfaxforpolice.ecrash_base.enums.State;

public final class StatePartyTypeFactory {

    public static StatePartyType createStatePartyType(String state) {
        State stateCode = State.valueOf(state);
        switch (stateCode) {
            case AZ:
                return new AZPartyType();
            case CO:
                return new COPartyType();
            case MA:
                return new MAPartyType();
            case IL:
                return new ILPartyType();
            case KS:
                return new KSPartyType();
            case NY:
                return new NYPartyType();
            case LA:
                return new LAPartyType();
            case OH:
                return new OHPartyType();
            case PA:
                return new PAPartyType();
            default:
                return new DefaultPartyType();
        }
    }


}
