/*
 * Click callback that calls the view model's forgotPassword with the Context it was given.
 */
package com.dranonia.carfaxforpolice.login

import android.content.Context

// LoginScreen
internal class ForgotPasswordClick(
    private val viewModel: LoginViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() = viewModel.forgotPassword(context)
}
