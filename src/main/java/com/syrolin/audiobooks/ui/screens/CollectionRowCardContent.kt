/*
 * Renders one audiobook row of a collection list as a callable object whose invoke() lays out a
 * cover thumbnail, a weighted text column and an overflow button. The showResume flag switches the
 * unit label and enables the finished marker, the resume line and the finished toggle. A non-null
 * downloadFraction replaces the resume line with a progress bar. Menu visibility lives in a
 * caller-owned MutableState that the button, the dropdown and every menu entry read or write.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.OfflinePin
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.ui.theme.BookCoverThumb
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

// Row content of a collection card: cover, title with status icons, subtitle, progress and overflow menu.
internal class CollectionRowCardContent(
    private val item: Audiobook,
    private val showResume: Boolean,
    private val downloadFraction: Float?,
    private val accent: Color,
    private val menuOpen: MutableState<Boolean>,
    private val onAddToPlaylist: () -> Unit,
    private val onDownload: () -> Unit,
    private val onDeleteOffline: () -> Unit,
    private val onToggleFinished: () -> Unit,
    private val onDelete: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Vertical centering keeps the 52dp cover, the two-line text column and the icon button
        // aligned on one axis.
        Row(modifier = Modifier.padding(10.dp),verticalAlignment = Alignment.CenterVertically)
        {
            BookCoverThumb(item.title,item.coverUrl,Modifier.size(52.dp),10.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the column whatever width remains after the cover, the 10dp spacer
            // and the button, so long text ellipsizes instead of pushing the menu button off the
            // row.
            Column(modifier = Modifier.weight(1f))
            {
                Row(verticalAlignment = Alignment.CenterVertically)
                {
                    // The title's own weight leaves room for the status icons; with both icons
                    // showing, 40dp (2 × (5dp spacer + 15dp icon)) is taken from the title width.
                    Text(text = item.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,maxLines = 1,overflow = TextOverflow.Ellipsis,modifier = Modifier.weight(1f))
                    // Items from LOCAL_FOLDER get the offline pin even when isOfflineAvailable is
                    // false.
                    if (item.isOfflineAvailable || item.provider == CloudProviderType.LOCAL_FOLDER)
                    {
                        Spacer(Modifier.width(5.dp))
                        Icon(Icons.Rounded.OfflinePin,null,tint = EmeraldOffline,modifier = Modifier.size(15.dp))
                    }
                    // The finished check appears only in showResume mode, so a finished item shows
                    // no check when showResume is false.
                    if (showResume && item.isFinished)
                    {
                        Spacer(Modifier.width(5.dp))
                        Icon(Icons.Rounded.CheckCircle,null,tint = AmberAccent,modifier = Modifier.size(15.dp))
                    }
                }
                // A blank or whitespace-only author falls back to a fixed label, and the word
                // after trackCount is chosen by showResume.
                Text(text = item.author.ifBlank { "HaRiPLAY" } + " • ${item.trackCount} ${if (showResume) "chương" else "bài"}", color = TextSecondary, fontSize = 11.sp,maxLines = 1,overflow = TextOverflow.Ellipsis)
                val fraction = downloadFraction
                // Download progress takes precedence, so the resume line and the progress bar
                // never show together.
                if (fraction != null)
                {
                    Spacer(Modifier.height(4.dp))
                    // The progress lambda returns the captured fraction; 0.42 fills 42% of the
                    // bar's width.
                    LinearProgressIndicator(progress = {fraction},modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),color = EmeraldOffline)
                    // toInt() truncates, so 0.999 reads as 99% and 100% appears only when fraction is
                    // exactly 1.
                    Text(text = "Đang tải Offline ${(fraction * 100).toInt()}%", color = EmeraldOffline, fontSize = 10.sp)
                }
                else if (showResume && (item.currentPositionMs > 0L || item.currentTrackIndex > 0))
                {
                    // Shown only when some progress exists; currentTrackIndex is zero-based, so
                    // index 2 at 65000 ms reads as chapter 3 with 65000 formatted by
                    // formatDuration.
                    Text(text = "Resume: Chương ${item.currentTrackIndex + 1} • ${AudioFileUtils.formatDuration(item.currentPositionMs)}", color = accent, fontSize = 11.sp)
                }
            }
            // The Box makes the dropdown anchor to the overflow button.
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = null)
                }
                // Tapping outside or pressing back resets the shared state, which collapses the
                // menu.
                DropdownMenu(expanded = menuOpen.value,onDismissRequest = { menuOpen.value = false })
                {
                    // menuOpen is passed down so each entry can close the menu itself.
                    CollectionRowMenuItems(
                        onAddToPlaylist,item,onDownload,onDeleteOffline,showResume,
                        onToggleFinished,onDelete,menuOpen)
                }
            }
        }
    }
}

// Overflow menu entries; each closes the menu before running its action.
@Composable
private fun ColumnScope.CollectionRowMenuItems(
    onAddToPlaylist: () -> Unit,
    item: Audiobook,
    onDownload: () -> Unit,
    onDeleteOffline: () -> Unit,
    showResume: Boolean,
    onToggleFinished: () -> Unit,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text("Thêm vào Playlist") }, onClick = { menuOpen.value = false; onAddToPlaylist() })
    // This choice checks isOfflineAvailable alone, so a LOCAL_FOLDER item that shows the pin but
    // is not flagged offline is offered the download entry.
    if (item.isOfflineAvailable) {
        DropdownMenuItem(text = { Text("Xóa bản Offline") }, onClick = { menuOpen.value = false; onDeleteOffline() })
    } else {
        DropdownMenuItem(text = { Text("Tải Offline") }, onClick = { menuOpen.value = false; onDownload() })
    }
    // The label reflects the current isFinished value, and onToggleFinished is expected to flip
    // it.
    if (showResume) {
        DropdownMenuItem(
            text = { Text(if (item.isFinished) "Đánh dấu chưa nghe xong" else "Đánh dấu đã nghe xong") },
            onClick = { menuOpen.value = false; onToggleFinished() }
        )
    }
    // The menu state is cleared before onDelete runs, so it is reset even if the callback removes
    // this row.
    DropdownMenuItem(text = { Text("Xóa") }, onClick = { menuOpen.value = false; onDelete() })
}
