/*
 * Plain holder of boolean permission flags for a user; only ecrash, sendToState and dex have
 * accessors here, and every flag defaults to false.
 */
package com.dranonia.carfaxforpolice.login;

public class Permissions {

    private boolean ecrash;
    private boolean sendToState;

    public boolean getEcrash() {
        return ecrash;
    }

    public void setEcrash(boolean ecrash) {
        this.ecrash = ecrash;
    }

    public boolean isSendToState() {
        return sendToState;
    }

    public void setSendToState(boolean sendToState) {
        this.sendToState = sendToState;
    }

    public boolean isDex() {
        return dex;
    }

    /**
     * These flags have no getters or setters in this class.
     */
    private boolean agencyDashboard;
    private boolean canUploadReports;
    private boolean dex;
    private boolean impersonation;
    private boolean investigativeTools;
    private boolean leads;
    private boolean orderCrashCards;
    private boolean searchAllReports;
    private boolean viewPurchaseHistory;

}
