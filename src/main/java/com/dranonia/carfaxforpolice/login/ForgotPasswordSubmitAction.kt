/*
 * Submit callback that reads the dialog email state when clicked and passes that value to
 * onSubmit.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.runtime.MutableState

// ForgotPasswordDialog
internal class ForgotPasswordSubmitAction(
    private val onSubmit: (String) -> Unit,
    private val dialogEmail: MutableState<String>
) : () -> Unit {
    override fun invoke() = onSubmit(dialogEmail.value)
}
