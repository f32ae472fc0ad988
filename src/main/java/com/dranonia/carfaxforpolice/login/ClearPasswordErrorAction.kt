/*
 * Callback for the error OK button that sets the view model's error message to null.
 */
package com.dranonia.carfaxforpolice.login

// Error OK button
internal class ClearPasswordErrorAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() { viewModel.errorMessage = null }
}
