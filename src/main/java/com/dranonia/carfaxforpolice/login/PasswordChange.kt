/*
 * Callback that stores each password edit in the view model.
 */
package com.dranonia.carfaxforpolice.login

internal class PasswordChange(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.password = value }
}
