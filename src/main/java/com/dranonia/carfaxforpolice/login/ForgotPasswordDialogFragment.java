/*
 * Builds an alert dialog around an email field. Its submit button checks the input and
 * connectivity and shows any problem inline with the dialog still open. Otherwise it requests a
 * reset, then swaps the dialog for a confirmation naming the email.
 */
package com.dranonia.carfaxforpolice.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.AlertDialogFragment;
import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.utils.Utils;

import retrofit2.Response;

/**
 * Asks for the account email and requests a password reset email for it.
 */
public class ForgotPasswordDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root because the alert dialog supplies the parent through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        EditText emailInput = view.findViewById(R.id.email_input);
        TextView errorText = view.findViewById(R.id.forgotPasswordError);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setView(view)
                .setPositiveButton(R.string.reset_password_submit_button, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set once shown, so a blank email keeps the dialog open with its error.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> submit(emailInput.getText().toString().trim(), errorText)));
        return dialog;
    }

    private void submit(String email, TextView errorText) {
        // Held before the request so the success callback still has the activity after dismiss
        // detaches this fragment.
        final Activity activity = getActivity();
        if (email.isEmpty() || !Utils.isNetworkAvailable(activity)) {
            // An empty email wins over no network, so blank input asks for an email first.
            errorText.setText(email.isEmpty() ? R.string.please_enter_email : R.string.no_internet);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // The email reaching here is already trimmed and non-empty.
        API.getCsiService().resetPassword(email).enqueue(new ErrorHandlingCallback<Object>(activity) {
            @Override
            public void success(Response<Object> response) {
                dismiss();
                // The email fills the success string's format argument.
                AlertDialogFragment.newInstance(activity.getString(R.string.forgot_password),
                        activity.getString(R.string.reset_password_success_dialog, email))
                        .show(activity.getFragmentManager(), "resetPasswordDialog");
            }
        });
    }
}
