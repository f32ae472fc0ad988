/*
 * Callback that hides the forgot-password success dialog by clearing its view model flag.
 */
package com.dranonia.carfaxforpolice.login

internal class DismissForgotPasswordSuccessDialog(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() { viewModel.showForgotPasswordSuccessDialog = false }
}
