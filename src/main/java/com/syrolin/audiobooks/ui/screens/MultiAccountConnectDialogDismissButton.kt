/*
 * Draws the dialog's dismiss action as a text button that calls onDismiss directly and holds no
 * state.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun MultiAccountConnectDialogDismissButton(
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = onDismiss,
        content = { Text("Hủy") },
    )
}
