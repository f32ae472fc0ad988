/*
 * Lazily creates one shared instance that shows a non-cancelable "Couldn't connect" alert. Before
 * each new alert, it dismisses the one it showed last.
 */
package com.dranonia.carfaxforpolice.ecrash.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class NoInternetDialog {

    private static NoInternetDialog noInternetDialog;
    private Dialog mDialog;

    private NoInternetDialog() {
    }

    public static NoInternetDialog getDialog() {
        if (noInternetDialog == null) {
            noInternetDialog = new NoInternetDialog();
        }
        return noInternetDialog;
    }

    /**
     * With shouldFinish true, DONE finishes the calling activity; with false, it only dismisses
     * the alert.
     */
    public void showDialog(final Activity activity, boolean shouldFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Couldn't connect");
        builder.setMessage("Check your network connection and try again.");
        builder.setCancelable(false);

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shouldFinish) {
                    activity.finish();
                } else {
                    dialog.dismiss();
                }
            }
        });

        // mDialog holds the last alert shown from any activity, so repeated calls keep at most one
        // on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.show();

    }
}
