/*
 * Value-change callback that writes the typed text into the dialog's shared email state.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.runtime.MutableState

internal class ForgotPasswordEmailChange(private val dialogEmail: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        dialogEmail.value = value
    }
}
