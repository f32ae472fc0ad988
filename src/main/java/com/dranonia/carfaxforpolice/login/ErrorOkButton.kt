/*
 * Composable OK button for the error message that runs ClearPasswordErrorAction on click, setting
 * the view model's error message to null.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dranonia.carfaxforpolice.R

@Composable
internal fun ErrorOkButton(viewModel: LoginViewModel) {
    // The test tag lets UI tests find this button.
    TextButton(
        onClick = ClearPasswordErrorAction(viewModel),
        modifier = Modifier.testTag("btn_error_ok"),
    ) {
        Text(stringResource(R.string.error_ok_button))
    }
}
