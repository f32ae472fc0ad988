/*
 * Clear-email callback that empties the email and hides the password field if it is shown.
 */
package com.dranonia.carfaxforpolice.login

internal class LoginScreenEmailCleared(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.email = ""
        if (viewModel.showPasswordField) {
            viewModel.showPasswordField = false
        }
    }
}
