/*
 * Email-change callback that stores the new email and hides the password field whenever the email
 * is edited.
 */
package com.dranonia.carfaxforpolice.login

internal class LoginScreenEmailChange(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.email = value
        if (viewModel.showPasswordField) {
            viewModel.showPasswordField = false
        }
    }
}
