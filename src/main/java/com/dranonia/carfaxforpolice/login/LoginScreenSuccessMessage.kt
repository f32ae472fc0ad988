/*
 * Shows the view model's forgot-password success message as full-width, centered white text, using
 * an empty string while the message is null and a line height of 1.5 times the theme's body1 font
 * size (16sp body text gives 24sp lines).
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

class LoginScreenSuccessMessage(private val viewModel: LoginViewModel) {
    @Composable
    fun Content() {
        Text(
            text = viewModel.forgotPasswordSuccessMessage ?: "",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            style = MaterialTheme.typography.body1.copy(
                textAlign = TextAlign.Center,
                lineHeight = MaterialTheme.typography.body1.fontSize * 1.5
            )
        )
    }
}
