/*
 * Draws a centred placeholder card with an accent-tinted icon, a bold title chosen by category, a
 * smaller description chosen by the isYouTube flag, and a single button. The card owns no state of
 * its own. Its button only flips the caller-owned showCreatePlaylistDialog to true. Showing the
 * dialog and setting the flag back to false are left to whatever code reads that state.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

// Card shown in the playlist list when the active category has no playlists yet.
@Composable
internal fun LazyItemScope.EmptyPlaylistCard(
    modeAccent: Color,
    activeCategory: MediaCategory,
    isYouTube: Boolean,
    showCreatePlaylistDialog: MutableState<Boolean>,
    createButtonContent: @Composable RowScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceCard
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and the title text carries the meaning.
            Icon(
                imageVector = Icons.Rounded.QueueMusic,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = modeAccent
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The when is used as an expression with no else branch, so it must stay exhaustive; a
            // new MediaCategory value stops compilation here until it gets its own title.
            val text = when (activeCategory) {
                MediaCategory.MUSIC -> "Chưa có Playlist Nhạc nào"
                MediaCategory.YOUTUBE -> "Chưa có Playlist YouTube nào"
                MediaCategory.AUDIOBOOK -> "Chưa có Playlist Sách nói nào"
            }
            Text(
                text = text,
                color = TextPrimary,
                fontWeight = FontWeight.Bold
            )
            // The description follows isYouTube, not activeCategory. If a caller passes values
            // that disagree, the title and the description describe different categories.
            val desc =
                if (isYouTube) "Lưu các sách nói, podcast, bài nhạc YouTube không quảng cáo vào Playlist & tải Offline." else "Gom sách hoặc bài hát từ nhiều tài khoản Google Drive khác nhau vào chung 1 Playlist & tải Offline."
            Text(
                text = desc,
                color = TextSecondary,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The button's content comes from the caller's RowScope slot, so its label and icon
            // are chosen outside this card.
            Button(
                onClick = { showCreatePlaylistDialog.value = true },
                content = createButtonContent
            )
        }
    }
}
