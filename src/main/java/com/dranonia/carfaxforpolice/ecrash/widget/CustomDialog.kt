/*
 * Shows a message dialog without a title bar, with one button for each NotificationButton followed
 * by a close button. All of its properties are read in onCreate, so they must be set before the
 * dialog is first shown. Each link button opens its url through ACTION_VIEW, dismisses the dialog
 * and notifies onModalClose. The close button only dismisses and notifies. When isCritical is
 * true, every button first logs the user out and starts the login screen in a fresh task, and the
 * close label is drawn in red.
 */
package com.dranonia.carfaxforpolice.ecrash.widget

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.dranonia.carfaxforpolice.OnModalClose
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.login.LoginMethodActivity
import com.dranonia.carfaxforpolice.network.response.NotificationButton

class CustomDialog(activity: Activity) : Dialog(activity) {

    var activity: Activity = activity
    var title: String? = null
    var message: String? = null
    var isCritical: Boolean? = null
    var closeButtonLabel: String? = null
    var buttons: List<NotificationButton>? = null
    var onModalClose: OnModalClose? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.custom_dialog)
        findViewById<TextView>(R.id.dialog_title).text = title
        findViewById<TextView>(R.id.dialog_message).text = message
        populateButtons()
    }

    private fun logoutUser() {
        Settings.getInstance().logoutUser()
        val logoutIntent = Intent(activity, LoginMethodActivity::class.java)
        // Clearing the task removes the existing activities, so back navigation cannot return to
        // signed-in screens.
        logoutIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(logoutIntent)
    }

    private fun populateButtons() {
        val layout = findViewById<LinearLayout>(R.id.container)
        val inflater = LayoutInflater.from(activity)
        // Each link button is tagged with its index in buttons; a null list leaves only the close
        // button.
        buttons?.forEachIndexed { i, v ->
            val button =
                inflater.inflate(R.layout.custom_dialog_button, layout, false) as TextView
            button.text = v.label
            button.tag = i
            button.setOnClickListener {
                // For a critical notice the logout runs before the link opens, so the user is
                // already signed out when the link is viewed.
                if (isCritical == true) {
                    logoutUser()
                }
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(v.url))
                activity.startActivity(browserIntent)
                dismiss()
                onModalClose?.onClose()
            }
            layout.addView(button)
        }
        val button =
            inflater.inflate(R.layout.custom_dialog_button, layout, false) as TextView
        button.text = closeButtonLabel
        button.tag = closeButtonLabel
        button.setOnClickListener {
            if (isCritical == true) {
                logoutUser()
            }
            dismiss()
            onModalClose?.onClose()
        }

        if (isCritical == true) {
            button.setTextColor(Color.RED)
        }

        layout.addView(button)
    }
}
