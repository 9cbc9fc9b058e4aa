/*
 * Shows a sheet body where the user either picks an existing playlist for one pending item or
 * types a name for a new playlist. The caller owns every piece of state. Each playlist row's click
 * hands the pending book, cloud item or YouTube URL to the matching callback and then clears that
 * slot. The text field only mirrors its value into newPlNameState and never creates a playlist
 * itself.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.ui.theme.TextSecondary

private fun playlistHeadline(playlist: MediaPlaylist): @Composable () -> Unit = {
    Text(playlist.name)
}

// Adds whichever target is pending (book, cloud item or YouTube URL) to the chosen playlist.
private fun playlistClick(
    addToPlaylistBookTargetState: MutableState<Audiobook?>,
    onAddBookToPlaylist: (Audiobook, String) -> Unit,
    playlist: MediaPlaylist,
    addToPlaylistDriveTargetState: MutableState<DriveItem?>,
    onAddCloudItemToPlaylist: (DriveItem, String) -> Unit,
    addToPlaylistYouTubeUrlTargetState: MutableState<String?>,
    onImportOrPlayYouTube: (String, Boolean, Boolean, String?) -> Unit
): () -> Unit = {
    val book = addToPlaylistBookTargetState.value
    val drive = addToPlaylistDriveTargetState.value
    val youtubeUrl = addToPlaylistYouTubeUrlTargetState.value
    if (book != null) {
        // The branches set a priority of book, then cloud item, then URL. If several targets are
        // set at once, one tap handles only the first and leaves the others pending. If all three
        // are null, the click does nothing.
        onAddBookToPlaylist(book, playlist.id)
        // The slot is cleared after the callback runs. A second tap on any row then falls through
        // to the next pending target, or to nothing, and the same book is not added twice.
        addToPlaylistBookTargetState.value = null
    } else if (drive != null) {
        onAddCloudItemToPlaylist(drive, playlist.id)
        addToPlaylistDriveTargetState.value = null
    } else if (youtubeUrl != null) {
        // This branch uses one shared callback instead of a playlist-specific one. The two flags
        // are fixed at true and false, and the playlist id goes in the nullable last argument.
        onImportOrPlayYouTube(youtubeUrl, true, false, playlist.id)
        addToPlaylistYouTubeUrlTargetState.value = null
    }
}

/**
 * The count is read from the playlist model as it stands. Nothing here recounts the items.
 */
private fun playlistSupporting(playlist: MediaPlaylist): @Composable () -> Unit = {
    Text("${playlist.itemCount} m***REMOVED***c")
}

/**
 * Together with setNewPlName, this makes the field controlled. Each keystroke writes to the state,
 * and the next recomposition reads it back.
 */
private fun getNewPlName(newPlNameState: MutableState<String>): String =
    newPlNameState.value

private fun setNewPlName(newPlNameState: MutableState<String>): (String) -> Unit = {
    newPlNameState.value = it
}

private fun newPlaylistLabel(): @Composable () -> Unit = {
    Text("Tên playlist mới")
}

@Composable
internal fun PlaylistSheetContent(
    targetCategoryPlaylists: List<MediaPlaylist>,
    onAddBookToPlaylist: (Audiobook, String) -> Unit,
    onAddCloudItemToPlaylist: (DriveItem, String) -> Unit,
    onImportOrPlayYouTube: (String, Boolean, Boolean, String?) -> Unit,
    modeAccent: Color,
    addToPlaylistBookTargetState: MutableState<Audiobook?>,
    addToPlaylistDriveTargetState: MutableState<DriveItem?>,
    addToPlaylistYouTubeUrlTargetState: MutableState<String?>,
    newPlNameState: MutableState<String>,
) {
    Column {
        // With no playlists, the header, list and divider are all skipped, so only the new-name
        // field shows.
        if (targetCategoryPlaylists.isNotEmpty()) {
            Text("Chọn Playlist có sẵn:", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // The 200dp cap keeps the list from pushing the text field off the sheet. Rows beyond
            // that height scroll.
            LazyColumn(Modifier.heightIn(max = 200.dp)) {
                // Keying rows by id keeps each row's identity across list changes. Lazy lists
                // reject duplicate keys, so ids must be unique.
                items(targetCategoryPlaylists, key = { it.id }) { playlist ->
                    ListItem(
                        headlineContent = playlistHeadline(playlist),
                        modifier = Modifier.clickable(onClick = playlistClick(
                            addToPlaylistBookTargetState,
                            onAddBookToPlaylist,
                            playlist,
                            addToPlaylistDriveTargetState,
                            onAddCloudItemToPlaylist,
                            addToPlaylistYouTubeUrlTargetState,
                            onImportOrPlayYouTube
                        )),
                        supportingContent = playlistSupporting(playlist),
                        leadingContent = {
                            Icon(Icons.Rounded.PlaylistPlay, null, tint = modeAccent)
                        }
                    )
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        }

        // singleLine keeps the playlist name to one line.
        OutlinedTextField(
            value = getNewPlName(newPlNameState),
            onValueChange = setNewPlName(newPlNameState),
            modifier = Modifier.fillMaxWidth(),
            label = newPlaylistLabel(),
            singleLine = true
        )
    }
}
