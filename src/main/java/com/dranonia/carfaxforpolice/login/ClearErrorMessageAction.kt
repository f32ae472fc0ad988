/*
 * Click callback that clears the view model's error message.
 */
package com.dranonia.carfaxforpolice.login

// LoginScreen
internal class ClearErrorMessageAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() { viewModel.errorMessage = null }
}
