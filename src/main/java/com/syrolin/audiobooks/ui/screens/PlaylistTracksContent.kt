/*
 * Lists the tracks of one playlist, and a swipe from end to start removes a track through
 * onRemovePlaylistItem. An empty list shows a hint text instead. Each row's label, tint and icon
 * come from the scheme prefix of its remoteUri, picked by three helpers that test the same
 * prefixes in the same order. Each row sits in a SwipeToDismissBox whose background shows the
 * removal label, which turns bold and fully red while the drag heads toward removal.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.BgDark
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

@Composable
internal fun PlaylistTracksContent(
    plItems: List<PlaylistTrackItem>,
    onRemovePlaylistItem: (String, String) -> Unit,
    playlist: MediaPlaylist,
) {
    // With no tracks, only the hint is drawn, and the function returns before any list is built.
    if (plItems.isEmpty()) {
        Text("Playlist chưa có mục nào. Hãy thêm từ Google Drive, YouTube hoặc Thư viện.", color = TextSecondary)
        return
    }
    // heightIn caps the list at 340 dp so it scrolls instead of growing without limit, while
    // shorter lists keep their own height.
    LazyColumn(modifier = Modifier.heightIn(max = 340.dp)) {
        // Keying by track id keeps each row's remembered swipe state with its own track when other
        // rows are removed, and LazyColumn needs these ids to be unique.
        items(plItems, key = { it.id }) { track ->
            val dismissState = rememberSwipeToDismissBoxState(
                confirmValueChange = { state ->
                    if (state == SwipeToDismissBoxValue.EndToStart) {
                        // Only the end-to-start value removes the track and is accepted; returning
                        // false for any other value makes the state refuse it, so the row springs
                        // back.
                        onRemovePlaylistItem(playlist.id, track.id)
                        true
                    } else {
                        false
                    }
                },
                positionalThreshold = { it * 0.45f },
            )
            // A dismiss needs a swipe past 45% of the row width, so a 400 px row must move 180 px;
            // start-to-end swipes are turned off, so the row only moves in the removal direction.
            SwipeToDismissBox(
                state = dismissState,
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
                backgroundContent = {
                    val errorRed = MaterialTheme.colorScheme.error
                    val dragging = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart ||
                        dismissState.targetValue == SwipeToDismissBoxValue.EndToStart
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(if (dragging) errorRed.copy(alpha = 0.11f) else Color.Transparent)
                            .padding(end = 18.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // While dragging is true, the label is full red and bold on an 11% red
                        // wash; otherwise it is 72% red and medium weight on a transparent box.
                        Text(
                            "Xoá khỏi playlist",
                            color = if (dragging) errorRed else errorRed.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (dragging) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                },
            ) {
                // The opaque BgDark background hides the removal background until the row is
                // swiped aside.
                Column(Modifier.background(BgDark)) {
                    // The supporting text, its tint and the leading icon are each derived from
                    // remoteUri by the helpers below.
                    ListItem(
                        headlineContent = { Text(track.title, color = TextPrimary) },
                        supportingContent = {
                            Text(
                                "${trackSourceLabel(track)} · vuốt để xoá khỏi playlist",
                                color = trackAccentColor(track.remoteUri),
                                maxLines = 1,
                            )
                        },
                        leadingContent = { Icon(trackSourceIcon(track.remoteUri), null, tint = trackAccentColor(track.remoteUri)) },
                        trailingContent = {
                            Text(
                                "Nghe",
                                color = SkyPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        },
                        colors = playlistListItemColors(),
                    )
                }
            }
        }
    }
}

// The source of a playlist track is the scheme of its remoteUri: gdrive://, webdav:// and yt://
// are the app's cloud schemes; anything else is a file or document on the device.
private fun trackSourceLabel(item: PlaylistTrackItem): String = when {
    item.remoteUri.startsWith("gdrive://") -> "Google Drive"
    item.remoteUri.startsWith("webdav://") -> "WebDAV"
    item.remoteUri.startsWith("yt://") -> "YouTube"
    else -> "Thiết bị"
}

private fun trackAccentColor(remoteUri: String): Color = when {
    // These prefixes must match trackSourceLabel and trackSourceIcon, or a row's tint, icon and
    // label would disagree.
    remoteUri.startsWith("gdrive://") -> SkyPrimary
    remoteUri.startsWith("webdav://") -> AmberAccent
    remoteUri.startsWith("yt://") -> YouTubePlayerAccent
    else -> EmeraldOffline
}

private fun trackSourceIcon(remoteUri: String): ImageVector = when {
    // Any uri without one of these three prefixes gets the phone icon, which pairs with the
    // EmeraldOffline tint above.
    remoteUri.startsWith("gdrive://") -> Icons.Rounded.Cloud
    remoteUri.startsWith("webdav://") -> Icons.Rounded.Dns
    remoteUri.startsWith("yt://") -> Icons.Rounded.SmartDisplay
    else -> Icons.Rounded.PhoneAndroid
}

// Transparent, so the row's BgDark background shows through.
@Composable
private fun playlistListItemColors(): ListItemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
