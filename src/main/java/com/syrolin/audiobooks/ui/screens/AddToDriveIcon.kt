/*
 * Draws the AddToDrive glyph at 16dp, tinted with whatever mode accent color the caller passes in.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddToDrive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class AddToDriveIcon(
    private val modeAccent: Color
) {
    @Composable
    operator fun invoke() {
        // A null contentDescription marks the icon as decorative, so any meaning must come from
        // the surrounding content.
        Icon(
            imageVector = Icons.Rounded.AddToDrive,
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp),
            tint = modeAccent
        )
    }
}
