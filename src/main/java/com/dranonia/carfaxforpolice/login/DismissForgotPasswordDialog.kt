/*
 * Callback that hides the forgot-password dialog by setting its view model flag to false.
 */
package com.dranonia.carfaxforpolice.login

// LoginScreen dialog callbacks
internal class DismissForgotPasswordDialog(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() { viewModel.showForgotPasswordDialog = false }
}
