/*
 * Builds the dialog for a backend message. onCreateDialog decodes the JSON from the arguments,
 * then picks a plain AlertDialog or a CustomDialog by how many buttons there are. Each AlertDialog
 * button opens its URL and then calls the close listener, if one is set. In the AlertDialog path,
 * a critical message logs the user out and restarts at LoginMethodActivity. In both paths a
 * critical message blocks dismissal by the back key or by tapping outside.
 */
package com.dranonia.carfaxforpolice

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import com.dranonia.carfaxforpolice.ecrash.widget.CustomDialog
import com.dranonia.carfaxforpolice.login.LoginMethodActivity
import com.dranonia.carfaxforpolice.network.response.BackendMessageResponse
import com.dranonia.carfaxforpolice.network.response.NotificationButton
import com.dranonia.carfaxforpolice.utils.Utils.getOrDefault
import com.google.gson.Gson

/**
 * Shows a backend-described message. newInstance must supply a non-null backendMessageResponse;
 * it travels in the arguments bundle, so a recreated fragment still has it when onCreateDialog
 * reads it with !!. The close listener is kept only in a field.
 */
class DynamicDialogFragment : DialogFragment() {
    /**
     * Decoded again from the arguments on each onCreateDialog call, so it always matches the
     * bundle.
     */
    private var backendMessageResponse: BackendMessageResponse? = null
    private var onModalClose: OnModalClose? = null

    /**
     * Clears the session through Settings, then starts the login screen; the two flags wipe the
     * current task so back cannot return to the earlier screens.
     */
    private fun logoutUser() {
        Settings.getInstance().logoutUser()

        val intent = Intent(activity, LoginMethodActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        backendMessageResponse = Gson().fromJson(arguments.getString(BACKEND_MESSAGE_KEY), BackendMessageResponse::class.java)
        // Each field is passed to getOrDefault with a generic string, false or an empty list as
        // the alternative.
        val title = getOrDefault(backendMessageResponse!!.errorTitle, activity.getString(R.string.genericErrorTitle))
        val message = getOrDefault(backendMessageResponse!!.errorMessage, activity.getString(R.string.genericErrorMessage))
        val critical = getOrDefault(backendMessageResponse!!.critical, false)
        val buttons = getOrDefault(backendMessageResponse!!.buttons, ArrayList())

        // The first button flagged neutral, if any; it is used both to choose the dialog kind and
        // as the AlertDialog's neutral button.
        var neutralButton: NotificationButton? = null
        if (buttons != null) {
            for (button in buttons) {
                if (button.neutral) {
                    neutralButton = button
                    break
                }
            }
        }

        val customCloseLabel = backendMessageResponse?.customCloseLabel

        // Few buttons fit a plain AlertDialog; otherwise the custom dialog lists them all
        if (buttons == null || (buttons.size < 2) || ((buttons.size < 3 && neutralButton != null))) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)

            // The negative button is the close action; when critical it also logs out. Its label
            // comes from customCloseLabel or else the quit or close string.
            if (critical!!) {
                alertDialog.setNegativeButton(getOrDefault(customCloseLabel, activity.getString(R.string.quit))) { _, _ ->
                    logoutUser()
                    onModalClose?.onClose()
                }
            } else {
                alertDialog.setNegativeButton(getOrDefault(customCloseLabel, activity.getString(R.string.close))) { _, _ ->
                    onModalClose?.onClose()
                }
            }

            // The positive button is the first non-neutral entry; with none, primaryButton!!
            // throws and the empty catch leaves the dialog without a positive button.
            var primaryButton: NotificationButton? = null
            if (buttons != null) {
                for (button in buttons) {
                    if (!button.neutral) {
                        primaryButton = button
                        break
                    }
                }
            }
            try {
                alertDialog.setPositiveButton(primaryButton!!.label) { _, _ ->
                    if (critical!!) {
                        logoutUser()
                    }

                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(primaryButton!!.url))
                    startActivity(myIntent)
                    onModalClose?.onClose()
                }
            } catch (e: Exception) {
            }

            try {
                // Same pattern as the positive button: without a neutral entry the !! throws and
                // no neutral button is added.
                alertDialog.setNeutralButton(neutralButton!!.label) { _, _ ->
                    if (critical!!) {
                        logoutUser()
                    }

                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(neutralButton!!.url))
                    startActivity(myIntent)
                    onModalClose?.onClose()
                }
            } catch (e: Exception) {
            }

            val dialog = alertDialog.create()
            if (critical) {
                // isCancelable on the fragment blocks dismissal by the back key;
                // setCanceledOnTouchOutside blocks taps outside.
                isCancelable = false
                dialog.setCanceledOnTouchOutside(false)
                // Dialog buttons exist only once the dialog is shown, so the close button is
                // turned red in the show listener.
                dialog.setOnShowListener {
                    val closeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    closeButton.setTextColor(Color.RED)
                }
            }
            return dialog
        } else {
            // CustomDialog receives the full button list and the close listener and renders the
            // buttons itself.
            val myDialog = CustomDialog(activity)
            myDialog.title = title
            myDialog.message = message
            myDialog.isCritical = critical
            // Same label rule as the AlertDialog path: customCloseLabel, else quit when critical,
            // else close.
            myDialog.closeButtonLabel = getOrDefault(customCloseLabel, if (critical!!) activity.getString(R.string.quit) else activity.getString(R.string.close))
            myDialog.buttons = buttons
            myDialog.onModalClose = onModalClose
            if (critical) {
                myDialog.setCanceledOnTouchOutside(false)
                isCancelable = false
            }
            return myDialog
        }
    }

    companion object {
        private const val BACKEND_MESSAGE_KEY = "backendMessageResponse"

        @JvmStatic
        fun newInstance(backendMessageResponse: BackendMessageResponse?, onModalClose: OnModalClose?): DynamicDialogFragment {
            // Gson serializes the response here, and onCreateDialog parses it back into the same
            // class.
            val dynamicDialogFragment = DynamicDialogFragment()
            dynamicDialogFragment.arguments = Bundle().apply {
                putString(BACKEND_MESSAGE_KEY, Gson().toJson(backendMessageResponse))
            }
            dynamicDialogFragment.onModalClose = onModalClose

            return dynamicDialogFragment
        }
    }
}
