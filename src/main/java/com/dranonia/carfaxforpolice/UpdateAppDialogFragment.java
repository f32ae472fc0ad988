/*
 * Tells the user that an app update is required and offers to open the app's store listing. The
 * message is kept in the arguments Bundle so it survives fragment recreation, and the title comes
 * from a string resource. OK only dismisses the dialog, while Update fires an ACTION_VIEW intent
 * for the listing URL and lets the system choose which app handles it.
 */
package com.dranonia.carfaxforpolice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UpdateAppDialogFragment extends DialogFragment {
    private static final String messageKey = "message";
    private final String playStoreAppLink = "https://play.google.com/store/apps/details?id=com.dranonia.carfaxforpolice";

    public static UpdateAppDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(messageKey, message);

        UpdateAppDialogFragment frag = new UpdateAppDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(messageKey);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.app_update_required)
                .setMessage(message)
                .setNegativeButton("OK", (dialog, id) -> {})
                .setPositiveButton("Update",
                        (dialog, id) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreAppLink))));

        return alertDialogBuilder.create();
    }
}
