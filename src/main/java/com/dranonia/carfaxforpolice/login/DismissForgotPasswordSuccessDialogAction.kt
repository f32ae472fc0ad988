/*
 * Callback that sets the view model's forgot-password success dialog flag to false.
 */
package com.dranonia.carfaxforpolice.login

internal class DismissForgotPasswordSuccessDialogAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() { viewModel.showForgotPasswordSuccessDialog = false }
}
