/*
 * Lays out three equal-width pills that switch the active media category between audiobook, music
 * and YouTube. Only the pill matching activeCategory is drawn selected. Tapping any pill, the
 * selected one included, just reports its category to onToggleCategory, which owns the state
 * change.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlayCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.ui.theme.SkyPrimary

class ModeTogglesRow(
    private val activeCategory: MediaCategory,
    private val onToggleCategory: (MediaCategory) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Each pill takes weight(1f) inside this row, so the three split evenly the width left
        // after the padding and the two 4dp gaps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Audiobook takes SkyPrimary from the theme, while the other two pills use MusicAccent
            // and YouTubeAccent, which are referenced here without an import.
            ModeTogglePill(
                selected = activeCategory == MediaCategory.AUDIOBOOK,
                label = "Audiobook",
                description = "Resume • Chương",
                icon = Icons.Rounded.Headphones,
                activeColor = SkyPrimary,
                modifier = Modifier.Companion.weight(1f),
                onClick = { onToggleCategory(MediaCategory.AUDIOBOOK) }
            )
            // Each onClick lambda fixes its own category, so the callback never needs to know
            // which pill was pressed.
            ModeTogglePill(
                selected = activeCategory == MediaCategory.MUSIC,
                label = "Music",
                description = "00:00 • Shuffle",
                icon = Icons.Rounded.LibraryMusic,
                activeColor = MusicAccent,
                modifier = Modifier.Companion.weight(1f),
                onClick = { onToggleCategory(MediaCategory.MUSIC) }
            )
            ModeTogglePill(
                selected = activeCategory == MediaCategory.YOUTUBE,
                label = "YouTube",
                description = "0 QC • Tắt màn",
                icon = Icons.Rounded.PlayCircleOutline,
                activeColor = YouTubeAccent,
                modifier = Modifier.Companion.weight(1f),
                onClick = { onToggleCategory(MediaCategory.YOUTUBE) }
            )
        }
    }
}
