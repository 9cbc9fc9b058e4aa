package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.R
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.ui.theme.skyPrimary
import com.syrolin.audiobooks.ui.theme.surfaceCard
import com.syrolin.audiobooks.ui.theme.surfaceElevated
import com.syrolin.audiobooks.ui.theme.textPrimary
import com.syrolin.audiobooks.ui.theme.textSecondary

@Composable
private fun ResumeHeroCard(audiobook: Audiobook, ordinalColor: Color = skyPrimary, onResume: () -> Unit) {
    // The dismiss button's own clickable consumes its taps, so dismissing does not also fire
    // onResume.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onResume() },
        shape = RoundedCornerShape(16.dp),
        color = surfaceElevated,
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BookCoverThumb(audiobook, ordinalColor, size = 48.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the title take the leftover width and ellipsize, keeping the 32dp
            // dismiss button pinned at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "CONTINUE",
                    color = skyPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = audiobook.displayTitle,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Dismiss this card for the session — the book's real progress is untouched.
            Surface(
                modifier = Modifier.size(32.dp).clickable { dismissedResumeId = audiobook.id },
                shape = CircleShape,
                color = surfaceCard,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_dismiss),
                        tint = textSecondary,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun CollectionRowCard(
    audiobook: Audiobook,
    color: Color,
    isFavorite: Boolean,
    progress: Float?,
    onClick: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onListenLater: () -> Unit,
    onShare: () -> Unit,
    onGenreTag: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Menu open state is local to this card and is lost when the card leaves composition.
    var showMenu by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = surfaceCard,
    ) {
        // The context is read during composition because onReportProblem runs later in a click
        // handler, where LocalContext cannot be read.
        val context = LocalContext.current
        Row(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Quick menu button and its dropdown for this book.
            Box {
                // The bare audiobook.id is the entity key, and the same id is checked in
                // ListenLaterStore.
                QuickMenuButton(
                    entityKey = audiobook.id,
                    onOpen = { showMenu = true },
                    modifier = Modifier.align(Alignment.Center),
                )
                BookQuickMenu(
                    expanded = showMenu,
                    onDismiss = { showMenu = false },
                    isFavorite = isFavorite,
                    isListenLater = ListenLaterStore.isSaved(audiobook.id),
                    onToggleFavorite = onFavoriteToggle,
                    onToggleListenLater = onListenLater,
                    onPlayWithSleepTimer = null,
                    onAddToPlaylist = onFavoriteToggle,
                    onAddTagsAndGenres = onGenreTag,
                    onShare = onShare,
                    onMarkBulkDelete = null,
                    onMarkBulkTransfer = null,
                    onMoveToTrash = onDelete,
                    onReportProblem = { AppToast.show(context.getString(R.string.msg_report_linked)) },
                )
            }
            Spacer(Modifier.width(4.dp))
            BookCoverThumb(audiobook, color)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text whatever width the menu button and thumbnail leave, and
            // the end padding keeps it off the card edge.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    text = audiobook.displayTitle,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = formatDuration(audiobook.totalDurationSeconds),
                    color = textSecondary,
                    fontSize = 11.sp,
                )
                // The chip is shown only for books with two or more tracks; a single-track book
                // shows none.
                if (audiobook.audioTracks.size > 1) {
                    Spacer(Modifier.height(3.dp))
                    TrackCountChip(audiobook.audioTracks.size)
                }
                // A null progress hides the bar entirely, while 0f draws an empty bar. Values are
                // expected in the 0..1 range the indicator uses.
                if (progress != null) {
                    Spacer(Modifier.height(4.dp))
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = color,
                    )
                }
            }
        }
    }
}

@Composable
private fun PlaylistRowCard(
    playlist: MediaPlaylist,
    color: Color,
    isAutomaticCollection: Boolean,
    progress: Float?,
    onClick: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onListenLater: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    var showMenu by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = surfaceCard,
    ) {
        val context = LocalContext.current
        Row(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Quick menu for the playlist; it has no genre tag, so an empty genre is passed.
            val playlistEntityKey = remember(playlist.id) { "playlist:${playlist.id}" }
            Box {
                // The key is remembered per playlist.id and carries a "playlist:" prefix, while
                // CollectionRowCard passes the bare book id. The same key is used for the button
                // and for the ListenLaterStore lookup.
                QuickMenuButton(
                    entityKey = playlistEntityKey,
                    onOpen = { showMenu = true },
                    modifier = Modifier.align(Alignment.Center),
                )
                // Playlists have no favorite state on this card, so isFavorite is fixed at false
                // and the toggle does nothing.
                BookQuickMenu(
                    expanded = showMenu,
                    onDismiss = { showMenu = false },
                    isFavorite = false,
                    isListenLater = ListenLaterStore.isSaved(playlistEntityKey),
                    genre = "",
                    onToggleFavorite = {},
                    onToggleListenLater = onListenLater,
                    onPlayWithSleepTimer = null,
                    onAddToPlaylist = onAddToPlaylist,
                    onAddTagsAndGenres = null,
                    onShare = onShare,
                    onMarkBulkDelete = null,
                    onMarkBulkTransfer = null,
                    onMoveToTrash = {},
                    onReportProblem = { AppToast.show(context.getString(R.string.msg_report_linked)) },
                    onRename = onRename,
                    // Automatic collections get no Remove shortcut; every other playlist keeps it.
                    onRemoveFromPlaylist = if (isAutomaticCollection) null else onDelete,
                )
            }
            Spacer(Modifier.width(4.dp))
            // Playlists have no cover thumbnail. spacedBy(3dp) spaces the name, count and optional
            // bar, so no Spacers are needed.
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The name has no maxLines, so long playlist names wrap instead of ellipsizing
                // like book titles.
                Text(
                    text = playlist.name,
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The count is bookIds.size, so an empty playlist shows 0.
                Text(
                    text = stringResource(R.string.label_books_in_playlist, playlist.bookIds.size),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                // As with books, null progress omits the bar.
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = color,
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyStateCard(
    hasBooks: Boolean,
    onPickBooks: () -> Unit,
    onOpenTrash: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceCard,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A specific folder is selected but holds no books.
            if (BookFilters.selectedPath != BookFilters.ALL_BOOKS) {
                Text(
                    text = stringResource(R.string.empty_state_folder_title, BookFilters.selectedPath),
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.empty_state_folder_body),
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // The early return ends the Column here, so a selected folder with no books shows
                // only its title and body: no pick-books button and no Trash/Settings/Help row.
                return@Column
            }
            // With every folder in view and nothing found, prompt the user to pick books; when
            // hasBooks is true only the link row below is drawn.
            if (!hasBooks) {
                Text(
                    text = stringResource(R.string.empty_state_title),
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.empty_state_no_books_body),
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                Button(onClick = onPickBooks) {
                    Text(text = stringResource(R.string.action_pick_books))
                }
            }
            // This row is reached whenever the selected path is ALL_BOOKS, whether or not hasBooks
            // is true, so Trash, Settings and Help stay available even when books exist.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onOpenTrash) {
                    Text(text = stringResource(R.string.action_open_trash))
                }
                TextButton(onClick = onOpenSettings) {
                    Text(text = stringResource(R.string.action_open_settings))
                }
                TextButton(onClick = onOpenHelp) {
                    Text(text = stringResource(R.string.action_open_help))
                }
            }
        }
    }
}
