/*
 * Draws a text button labelled "Đóng" that only forwards each tap to the onDismiss callback.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun CompactSettingsModalDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Đóng") }
}
