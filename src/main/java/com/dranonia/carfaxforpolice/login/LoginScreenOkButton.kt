package com.dranonia.carfaxforpolice.login

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dranonia.carfaxforpolice.R

class LoginScreenOkButton(private val viewModel: LoginViewModel) {

    @Composable
    fun Content() {
        // The test tag lets UI tests find this button. Clicks go to DismissForgotPasswordSuccessDialogAction with the
        // view model.
        TextButton(
            onClick = DismissForgotPasswordSuccessDialogAction(viewModel),
            modifier = Modifier.testTag("btn_forgot_password_success_ok"),
            content = { Text(text = stringResource(id = R.string.ok), color = Color.White) }
        )
    }

}
