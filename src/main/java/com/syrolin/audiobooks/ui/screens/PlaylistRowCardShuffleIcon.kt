/*
 * Draws a rounded shuffle icon tinted with the accent colour given at construction, and gives it a
 * fixed content description for accessibility services.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class PlaylistRowCardShuffleIcon(
    private val accent: Color,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Shuffle,
            contentDescription = "Shuffle",
            tint = accent,
        )
    }
}
