/*
 * Submit callback that passes the entered email and the stored Context to the view model's
 * submitForgotPassword.
 */
package com.dranonia.carfaxforpolice.login

import android.content.Context

internal class SubmitForgotPasswordAction(
    private val viewModel: LoginViewModel,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(submittedEmail: String) = viewModel.submitForgotPassword(context, submittedEmail)
}
