package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The size is read when the label composes, so adding or removing emails updates the count shown.
 */
internal fun backupAndHaRiLoginButtonLabel(
    selectedEmails: SnapshotStateList<String>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = "Kéo ${selectedEmails.size} TK sang HaRiPLAY",
        fontWeight = FontWeight.Bold,
        color = Color(0xFF061320),
    )
}
