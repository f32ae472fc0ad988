/*
 * Renders PasswordField with the given password, submit action and focus requester, and writes
 * each edit back to the view model through PasswordChange.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

// Content of the password field's AnimatedVisibility in LoginScreen.
@Composable
internal fun AnimatedVisibilityScope.PasswordFieldSection(
    password: String,
    submitAction: () -> Unit,
    focusRequester: FocusRequester,
    viewModel: LoginViewModel
) {
    PasswordField(
        password,
        PasswordChange(viewModel),
        submitAction,
        focusRequester
    )
}
