/*
 * The list's two modes, with int codes for parcelling; valueOf(int) returns NEW for 1 and EDIT for
 * any other value.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list;

public enum ReportOptionCode {
    NEW(1),
    EDIT(2);

    private int code;

    ReportOptionCode(int code) {
        this.code = code;
    }

    public int getCode(){
        return code;
    }

    public static ReportOptionCode valueOf(int code) {
        if (code == 1) return NEW;
        else return EDIT;
    }
}
