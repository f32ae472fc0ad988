/*
 * Shows a non-cancelable "Login Expired" dialog. Its OK button wipes the stored session values
 * from Settings and restarts sign-in in a fresh task. The intent is built in onAttach because it
 * needs the host activity. show() refuses to add a second copy under a tag that is already in use,
 * so repeated expiry triggers do not stack dialogs.
 */
package com.dranonia.carfaxforpolice.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranonia.carfaxforpolice.Settings;

public class ReloginDialogFragment extends DialogFragment {

    private Intent loginIntent;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set Dialog Title
        builder.setTitle("Login Expired")
                // Set Dialog Message
                .setMessage("Please re-login to use the application.")

                        // Positive button
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The session values are cleared before the sign-in screen starts, so the
                        // new task finds no stored token or permissions.
                        Settings.getInstance().deleteAuthToken();
                        Settings.getInstance().deleteEcrashPermission();
                        Settings.getInstance().deleteAgencyState();
                        Settings.getInstance().deleteStsPermission();
                        Settings.getInstance().deleteStsValidFrom();
                        Settings.getInstance().deleteDexPermission();
                        Settings.getInstance().deleteAppUser();

                        // The NEW_TASK | CLEAR_TASK intent discards every activity in the current
                        // task, so back cannot return to a screen that needs the expired session.
                        startActivity(loginIntent);
                        dismiss();
                    }
                });

        return builder.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With cancelable off, the back key and outside taps cannot dismiss the dialog; the OK
        // button is the only way out.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built on attach because an Activity context is needed. NEW_TASK with CLEAR_TASK leaves
        // the sign-in screen as the only activity in the task.
        loginIntent = new Intent(activity, LoginMethodActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An existing fragment under this tag means a copy is already showing or pending, so this
        // call does nothing.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }
        super.show(manager, tag);
    }
}
