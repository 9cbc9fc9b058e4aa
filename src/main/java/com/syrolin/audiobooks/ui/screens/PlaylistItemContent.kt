package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.syrolin.audiobooks.model.MediaPlaylist

/**
 * Renders the playlist at items[index]. Play passes false and shuffle passes true. Progress is null
 * when downloadProgress has no entry for this playlist's id.
 */
@Composable
internal fun LazyItemScope.PlaylistItemContent(
    items: List<MediaPlaylist>,
    modeAccent: Color,
    categoryResumes: Boolean,
    downloadProgress: Map<String, Float>,
    onPlayPlaylist: (MediaPlaylist, Boolean) -> Unit,
    onDownloadPlaylist: (MediaPlaylist) -> Unit,
    onDeletePlaylistOffline: (MediaPlaylist) -> Unit,
    onDeletePlaylist: (MediaPlaylist) -> Unit,
    inspectingPlaylist: MutableState<MediaPlaylist?>,
    index: Int,
) {
    // The index must lie within items. Every callback below uses this playlist.
    val pl = items[index]
    // Positional, in PlaylistRowCard's order: play, shuffle, inspect, download, delete offline, delete.
    PlaylistRowCard(
        pl,
        modeAccent,
        categoryResumes,
        downloadProgress[pl.id],
        { onPlayPlaylist(pl, false) },
        { onPlayPlaylist(pl, true) },
        { inspectingPlaylist.value = pl },
        { onDownloadPlaylist(pl) },
        { onDeletePlaylistOffline(pl) },
        { onDeletePlaylist(pl) },
    )
}
