/*
 * Shows a titled alert with a single OK button and runs an optional callback when OK is pressed.
 * The title and message are kept in the fragment's arguments Bundle, so they survive the system
 * recreating the fragment. The OnModalClose callback is held only in a field, so a recreated
 * instance has none, and OK then just dismisses the dialog.
 */
package com.dranonia.carfaxforpolice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
    private OnModalClose onModalClose;

    public static AlertDialogFragment newInstance(String title, String message, OnModalClose onModalClose) {
        AlertDialogFragment alertDialogFragment = newInstance(title, message);
        alertDialogFragment.setOnModalClose(onModalClose);
        return alertDialogFragment;
    }

    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, id) -> {
                    // This null check covers the two-argument factory and recreated instances,
                    // where no callback was ever set.
                    if (onModalClose != null) {
                        onModalClose.onClose();
                    }
                });

        return alertDialogBuilder.create();
    }

    public void setOnModalClose(OnModalClose onModalClose) {
        this.onModalClose = onModalClose;
    }
}
