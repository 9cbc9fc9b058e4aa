/*
 * Draws a full-width row of two equal-width buttons that both start playback of all music through
 * a single callback and differ only in the Boolean they pass. The filled button passes false, and
 * its label asks for all music from newest to oldest. The tonal button passes true and is labelled
 * Shuffle. What the flag does is up to the caller's handler.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayAllButtonsRowItem(
    private val onPlayAllMusic: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // spacedBy(8.dp) puts a fixed 8 dp gap between the buttons, and weight(1f) on both splits
        // the remaining width evenly, so each button gets half.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Passes false to the shared callback, which is the ordered, non-shuffled request.
            Button(
                onClick = {
                    onPlayAllMusic(false)
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MusicAccent,
                    ),
            ) {
                // The inner Row keeps the icon, the spacer and the label on one line, using the
                // standard button icon size and spacing.
                Row {
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(ButtonDefaults.IconSize),
                    )
                    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                    Text(text = "Tất cả nhạc, mới → cũ")
                }
            }
            // Passes true to the same callback, so shuffle is only a flag on the one handler.
            FilledTonalButton(
                onClick = {
                    onPlayAllMusic(true)
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(text = "Shuffle")
            }
        }
    }
}
