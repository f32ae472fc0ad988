/*
 * Keyboard action that submits the dialog email through onSubmit unless a request is loading.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class ForgotPasswordSubmitKeyAction(
    private val isLoading: Boolean,
    private val onSubmit: (String) -> Unit,
    private val dialogEmail: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // isLoading is fixed when the action is built, so only a new instance sees a changed
        // loading state.
        if (!isLoading) onSubmit(dialogEmail.value)
    }
}
