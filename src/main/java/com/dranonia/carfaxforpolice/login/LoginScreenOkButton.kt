package com.dranonia.carfaxforpolice.login

import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class LoginScreenOkButton(private val viewModel: LoginViewModel) {

    @Composable
    fun Content() {
        // The test tag lets UI tests find this button. Clicks go to ForgotPasswordOkClick with the
        // view model.
        TextButton(
            onClick = ForgotPasswordOkClick(viewModel),
            modifier = Modifier.testTag("btn_forgot_password_success_ok"),
            content = `ComposableSingletons$LoginMethodActivityKt`.lambda_4
        )
    }

}
