/*
 * Composable that shows an error message as white, centred, full-width body1 text.
 */
package com.dranonia.carfaxforpolice.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun ErrorMessageText(errorMessage: String) {
    // Line height is 1.5 times the body1 font size, so a 16.sp body1 gives 24.sp lines.
    Text(
        errorMessage,
        color = Color.White,
        style = MaterialTheme.typography.body1.copy(
            textAlign = TextAlign.Center,
            lineHeight = MaterialTheme.typography.body1.fontSize * 1.5
        ),
        modifier = Modifier.fillMaxWidth()
    )
}
