/*
 * Renders one drive item as a row with an icon, the name with an optional size line, and a
 * trailing add-to-playlist button. A tap on the row goes to DriveItemClick, which calls
 * onOpenFolder with the item's id and name for a folder, or onPlaySingleFile for anything else.
 * The trailing button calls onAddToPlaylist for either kind. Folders are tinted AmberAccent, while
 * files and the playlist icon use the caller's modeAccent.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

/** Hàng icon + tên cho một [DriveItem] (folder hoặc audio). */
@Composable
internal fun DriveItemRow(
    item          : DriveItem,
    onOpenFolder  : (String, String) -> Unit,
    onPlaySingleFile: (DriveItem) -> Unit,
    modeAccent    : Color,
    onAddToPlaylist: (DriveItem) -> Unit
) {
    // The IconButton is its own clickable child, so taps on it go to onAddToPlaylist and not to
    // the row's open-or-play handler.
    Row(
        // A tap opens a folder or plays the file.
        modifier          = Modifier
            .clickable { DriveItemClick(item, onOpenFolder, onPlaySingleFile) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the name Text in the same row gives the
        // visible label.
        Icon(
            imageVector        = if (item.isFolder) Icons.Rounded.Folder else Icons.Rounded.AudioFile,
            contentDescription = null,
            tint               = if (item.isFolder) AmberAccent else modeAccent,
            modifier           = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives this column only the width left after the icon, the spacer and the 28dp
        // button, so a long name is cut with an ellipsis and the button stays visible.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = TextPrimary, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The size line appears only for a file whose sizeBytes is above zero, so folders and
            // zero-size files show just the name.
            if (!item.isFolder && item.sizeBytes > 0)
                Text(AudioFileUtils.formatFileSize(item.sizeBytes), color = TextSecondary, fontSize = 10.sp)
        }
        // '+' thêm vào Playlist
        IconButton(
            onClick  = { onAddToPlaylist(item) },
            modifier = Modifier.size(28.dp)
        ) {
            Icon(Icons.Rounded.PlaylistAdd, "Thêm vào Playlist",
                tint = modeAccent, modifier = Modifier.size(18.dp))
        }
    }
}
