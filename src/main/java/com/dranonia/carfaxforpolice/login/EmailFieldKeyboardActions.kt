package com.dranonia.carfaxforpolice.login

import androidx.compose.foundation.text.KeyboardActionScope

// Keyboard action of the email field; intentionally does nothing.
internal class EmailFieldKeyboardActions : (KeyboardActionScope) -> Unit {
    /**
     * The body is empty, so invoking this has no effect.
     */
    override fun invoke(scope: KeyboardActionScope) { }
}
