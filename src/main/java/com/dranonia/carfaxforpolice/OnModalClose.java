/*
 * Callback run when the user confirms an AlertDialogFragment with OK.
 */
package com.dranonia.carfaxforpolice;

public interface OnModalClose {
    void onClose();
}
