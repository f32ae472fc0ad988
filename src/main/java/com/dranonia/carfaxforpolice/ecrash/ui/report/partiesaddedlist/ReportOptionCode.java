/*
 * Report start modes, with the int codes used when parcelling.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.partiesaddedlist;

public enum ReportOptionCode {
    NEW(1), EDIT(2);

    private int code;

    ReportOptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code except 1, including 0, maps to EDIT.
     */
    public static ReportOptionCode valueOf(int code) {
        if (code == 1) {
            return NEW;
        } else {
            return EDIT;
        }
    }
}
