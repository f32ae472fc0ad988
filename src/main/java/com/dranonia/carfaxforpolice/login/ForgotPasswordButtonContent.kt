/*
 * Row content for the password-reset submit button, showing a white label with a small spinner
 * before it while a request is loading.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranonia.carfaxforpolice.R

@Composable
internal fun RowScope.ForgotPasswordButtonContent(isLoading: Boolean) {
    // While loading, a 16.dp white spinner with a 2.dp stroke comes before the label.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // Puts 8.dp between the spinner and the label, and is left out when not loading, so the
        // label then stands alone.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        stringResource(R.string.reset_password_submit_button),
        color = Color.White
    )
}
