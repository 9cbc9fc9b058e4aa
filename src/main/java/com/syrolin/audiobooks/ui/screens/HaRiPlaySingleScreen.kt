/*
 * Renders the app's main media screen for the three categories (audiobooks, music and YouTube),
 * along with the row cards, dialogs and small state helpers that this screen and its sibling
 * screen files build on. HaRiPlaySingleScreen takes all of its data and every action as parameters
 * and keeps only UI state of its own: the current tab as a string, the search texts, which dialog
 * is open, and the item waiting to be added to a playlist. From this it derives filtered books,
 * filtered playlists, a resume candidate and the rail of cloud sources. It then shows either the
 * inline drive explorer for the selected account or a tabbed library list, and it composes its
 * dialogs after the main layout whenever their flags are set. The free functions further down read
 * and write MutableState holders passed in by callers, and some of them close a panel before
 * invoking a callback.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.R
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.model.YouTubeSearchItem
import com.syrolin.audiobooks.player.CloudExplorerState
import com.syrolin.audiobooks.player.UpgradeUiState
import com.syrolin.audiobooks.player.VaultSyncUiState
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.BgDark
import com.syrolin.audiobooks.ui.theme.BookCoverThumb
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

import java.util.Locale

/**
 * Accent used for the Music category. It is chosen as accentColor when MUSIC is active, it colours
 * the Music toggle pill, and it is internal, so other screen files in this module can share it.
 */
internal val MusicAccent = Color(0xFFA855F7)
/**
 * Accent used for the YouTube category. It colours the YouTube pill, the Go button, the result
 * actions and the loading bar. Because it is internal, the YouTube row cards further down use it
 * as well.
 */
internal val YouTubeAccent = Color(0xFFF43F5E)

// Main screen: header pills, category switch, source rail or YouTube search, then either the
// inline drive explorer for the selected account or the library list, plus the screen's dialogs.
@Composable
fun HaRiPlaySingleScreen(
    activeCategory: MediaCategory,
    accounts: List<CloudAccount>,
    books: List<Audiobook>,
    playlists: List<MediaPlaylist>,
    bookmarks: List<Bookmark>,
    settings: AppSettings,
    sleepTimer: SleepTimerState,
    explorer: CloudExplorerState,
    ytSearchResults: List<YouTubeSearchItem>,
    isYtLoading: Boolean,
    ytError: String?,
    vaultState: VaultSyncUiState,
    vaultQuickAuthHelpers: Map<String, HaRiVaultAccount>,
    upgradeState: UpgradeUiState,
    hasPendingEncryptedBackup: Boolean,
    downloadProgress: Map<String, Float>,
    oauthLoopbackInProgress: Boolean,
    totalOfflineSizeBytes: Long,
    onToggleCategory: (MediaCategory) -> Unit,
    onToggleOfflineMode: (Boolean) -> Unit,
    onPickFromAndroidGDriveApp: () -> Unit,
    onPickConfigFile: () -> Unit,
    onPickLocalFolderTree: () -> Unit,
    onImportCredentialsText: (String) -> Unit,
    onStartOAuthLoopback: (String, String, String?) -> Unit,
    onConnectSharedLink: (String, String, String?) -> Unit,
    onConnectWebDav: (String, String, String, String?) -> Unit,
    onSelectAccountMode: (String, String) -> Unit,
    onCloseExplorer: () -> Unit,
    onRemoveAccount: (String) -> Unit,
    onOpenSubfolder: (String, String) -> Unit,
    onBreadcrumbClick: (Int) -> Unit,
    onSearchCloud: (String) -> Unit,
    onRefreshExplorer: () -> Unit,
    onImportExplorerFolder: (MediaCategory, Boolean) -> Unit,
    onImportSingleCloudFile: (DriveItem, MediaCategory) -> Unit,
    onAddCloudItemToPlaylist: (DriveItem, String?) -> Unit,
    onSearchYouTube: (String) -> Unit,
    onImportOrPlayYouTube: (String, Boolean, Boolean, String?) -> Unit,
    onPullVaultFromServer: (String, String, String) -> Unit,
    onPullVaultFromDrive: (String) -> Unit,
    onPickVaultFile: (String) -> Unit,
    onUnlockPendingVault: (String) -> Unit,
    onImportSelectedVaultAccounts: (List<HaRiVaultAccount>, () -> Unit) -> Unit,
    onPullAppBackupFromDrive: (String) -> Unit,
    onPickBackupFileToRestore: (String) -> Unit,
    onUnlockPendingBackup: (String) -> Unit,
    onExportAppBackupToFile: (String) -> Unit,
    onPushCloudflareBackup: (String) -> Unit,
    onPullCloudflareBackup: (String) -> Unit,
    onCheckCloudflareUpdate: (Boolean) -> Unit,
    onRefreshUpgradeInfo: () -> Unit,
    onPullAndInstallUpgrade: () -> Unit,
    onInstallReadyUpgradeApk: () -> Unit,
    onOpenBrowserUpgradeApk: () -> Unit,
    onClearVaultMessages: () -> Unit,
    onCopySecretAutoClear: (String, String) -> Unit,
    onPlayBook: (Audiobook) -> Unit,
    onPlayPlaylist: (MediaPlaylist, Boolean) -> Unit,
    onPlayAllMusic: (Boolean) -> Unit,
    onCreatePlaylist: (String, MediaCategory) -> MediaPlaylist,
    onAddBookToPlaylist: (Audiobook, String) -> Unit,
    onDeletePlaylist: (MediaPlaylist) -> Unit,
    onDownloadBook: (Audiobook) -> Unit,
    onDeleteBookOffline: (Audiobook) -> Unit,
    onDownloadPlaylist: (MediaPlaylist) -> Unit,
    onDeletePlaylistOffline: (MediaPlaylist) -> Unit,
    onToggleFinished: (Audiobook) -> Unit,
    onDeleteBook: (Audiobook) -> Unit,
    onJumpBookmark: (Bookmark) -> Unit,
    onDeleteBookmark: (String) -> Unit,
    onSetSleepMinutes: (Int) -> Unit,
    onSetSleepEndOfTrack: () -> Unit,
    onCancelSleepTimer: () -> Unit,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onClearOfflineCache: () -> Unit,
    getPlaylistItems: (String) -> List<PlaylistTrackItem>,
    onRemovePlaylistItem: (String, String) -> Unit,
    bottomPlayerSlot: @Composable () -> Unit,
) {
    // This flag only picks the library search placeholder and whether the Play all / Shuffle row
    // appears. The dialog titles compare activeCategory themselves.
    val isMusic = activeCategory == MediaCategory.MUSIC
    val isYouTube = activeCategory == MediaCategory.YOUTUBE
    // A when expression over the enum with no else branch must be exhaustive. Adding a
    // MediaCategory value therefore fails to compile here, and in resumeEnabled below, until that
    // value gets a colour and a resume rule.
    val accentColor = when (activeCategory) {
        MediaCategory.AUDIOBOOK -> SkyPrimary
        MediaCategory.MUSIC -> MusicAccent
        MediaCategory.YOUTUBE -> YouTubeAccent
    }
    // Audiobooks always offer resuming, music never, YouTube follows the user setting
    val resumeEnabled = when (activeCategory) {
        MediaCategory.AUDIOBOOK -> true
        MediaCategory.MUSIC -> false
        MediaCategory.YOUTUBE -> settings.youtubeResumeEnabled
    }

    // The tab is keyed on activeCategory, so switching categories drops it back to its initial
    // value. It starts on "yt_search" only when YouTube is active and results already exist, and
    // otherwise on "library". The strings "library", "offline", "playlists", "bookmarks" and
    // "yt_search" are the only values that the tab chips and the list below set or test.
    var currentScreen by remember(activeCategory) {
        mutableStateOf(if (activeCategory == MediaCategory.YOUTUBE && ytSearchResults.isNotEmpty()) "yt_search" else "library")
    }
    // The library search field is hidden under YouTube, so its query is dropped there.
    var searchText by remember(isYouTube) { mutableStateOf("") }
    // The YouTube query has no key. It therefore keeps its text when the user leaves YouTube and
    // comes back, as long as this composable stays in composition.
    var importSearchTerm by remember { mutableStateOf("") }
    // The explorer search text is hoisted here rather than inside the panel. This lets the panel's
    // search callback read it when the user runs the search, through
    // onSearchCloud(cloudSearchText).
    var cloudSearchText by remember { mutableStateOf("") }
    var showMultiAccountConnectDialog by remember { mutableStateOf(false) }
    // A null value keeps the backup modal closed. Any number opens it and becomes its initial tab
    // index, and the connect dialog's vault action sets it to 0.
    var backupModalTab by remember { mutableStateOf<Int?>(null) }
    var showUpgradeCenterSheet by remember { mutableStateOf(false) }
    var showCreatePlaylistDialog by remember { mutableStateOf(false) }
    var showSleepModal by remember { mutableStateOf(false) }
    var showCompactSettingsSheet by remember { mutableStateOf(false) }
    // Exactly one of these three pending fields is expected to be set at a time. Any non-null
    // value opens the shared add-to-playlist dialog, and every close path there resets all three
    // to null.
    var playlistToAddBook by remember { mutableStateOf<Audiobook?>(null) }
    var playlistToAddCloudItem by remember { mutableStateOf<DriveItem?>(null) }
    var playlistToAddYouTube by remember { mutableStateOf<YouTubeSearchItem?>(null) }
    // A non-null value opens the track list dialog for that playlist. Play, Close and outside taps
    // each set it back to null.
    var playlistToEditTracks by remember { mutableStateOf<MediaPlaylist?>(null) }

    // A book stays in the list only when it passes four tests: it is in the active category, it
    // passes the offline-only setting, it passes the offline tab, and it matches the search on
    // title or author, ignoring case. Local-folder books always pass both offline tests. For
    // example, with offline-only on, a cloud book that is not downloaded is dropped, while an
    // undownloaded LOCAL_FOLDER book is kept. A blank search matches every book.
    val filteredBooks = remember(books, activeCategory, searchText, currentScreen, settings.offlineOnlyMode) {
        books.filter { book ->
            book.category == activeCategory &&
                (!settings.offlineOnlyMode || book.isOfflineAvailable || book.provider == CloudProviderType.LOCAL_FOLDER) &&
                (currentScreen != "offline" || book.isOfflineAvailable || book.provider == CloudProviderType.LOCAL_FOLDER) &&
                (searchText.isBlank() || book.title.contains(searchText, true) || book.author.contains(searchText, true))
        }
    }
    // Playlists use the category and search tests too, but they match only on name. Under
    // offline-only they need their own isOfflineAvailable, with no local-folder exception. The
    // offline tab does not filter them here, because that tab never lists playlists.
    val filteredPlaylists = remember(playlists, activeCategory, searchText, settings.offlineOnlyMode) {
        playlists.filter { playlist ->
            playlist.category == activeCategory &&
                (!settings.offlineOnlyMode || playlist.isOfflineAvailable) &&
                (searchText.isBlank() || playlist.name.contains(searchText, true))
        }
    }
    // The result is the first book, in the given order, that is in the active category, is not
    // finished, has any sign of progress and is playable under offline-only. For example, a book
    // with lastPlayedAt 0 and position 0 but currentTrackIndex 2 qualifies. When resumeEnabled is
    // false, for example music, or YouTube with resume off, the result is null and no resume card
    // appears.
    val resumeBook = remember(books, activeCategory, settings.offlineOnlyMode, settings.youtubeResumeEnabled) {
        if (resumeEnabled) {
            books.firstOrNull { book ->
                book.category == activeCategory &&
                    !book.isFinished &&
                    (book.lastPlayedAt > 0L || book.currentPositionMs > 0L || book.currentTrackIndex > 0) &&
                    (!settings.offlineOnlyMode || book.isOfflineAvailable || book.provider == CloudProviderType.LOCAL_FOLDER)
            }
        } else {
            null
        }
    }
    // Only HaRi cloud edge, Google Drive OAuth and WebDAV accounts appear in the rail. Local
    // folders and other providers are left out. The list is sorted by enum declaration order, and
    // sortedBy is stable, so two accounts of the same provider keep their input order.
    val sourceAccounts = remember(accounts) {
        accounts.filter {
            it.provider == CloudProviderType.HARI_CLOUD_EDGE ||
                it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH ||
                it.provider == CloudProviderType.WEBDAV
        }.sortedBy { it.provider.ordinal }
    }

    // The outer Box lets the bottom player slot be layered over the lower edge of the scrolling
    // content, instead of taking part in the column's layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // Compact top utility strip: one line, no big rectangles
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "HaRiPLAY",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium
                )

                // The weighted spacer takes all free width, pushing the update, mode and sleep
                // pills and the gear button to the right edge.
                Spacer(modifier = Modifier.weight(1f))

                // When a newer version exists, the border, fill and text turn emerald and the fill
                // is more opaque, 0.24 instead of 0.16, so the pending update stands out.
                Surface(
                    modifier = Modifier
                        .border(1.dp, (if (upgradeState.hasNewerVersion) EmeraldOffline else SkyPrimary).copy(alpha = 0.55f), RoundedCornerShape(50))
                        .clickable {
                            // The sheet flag is set and the refresh is requested in the same tap.
                            // The modal then opens showing whatever upgradeState holds and updates
                            // when new state arrives.
                            showUpgradeCenterSheet = true
                            onRefreshUpgradeInfo()
                        },
                    shape = RoundedCornerShape(50),
                    color = (if (upgradeState.hasNewerVersion) EmeraldOffline else SkyPrimary).copy(alpha = if (upgradeState.hasNewerVersion) 0.24f else 0.16f)
                ) {
                    Text(
                        text = if (upgradeState.hasNewerVersion) "Update ⚠" else "Update",
                        color = if (upgradeState.hasNewerVersion) EmeraldOffline else SkyPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))

                Surface(
                    modifier = Modifier.clickable {
                        // The negated current value is sent up, and this screen keeps no copy of
                        // the mode. The pill's label and colour change only after the caller
                        // writes the new value into settings.
                        onToggleOfflineMode(!settings.offlineOnlyMode)
                    },
                    shape = RoundedCornerShape(50),
                    color = if (settings.offlineOnlyMode) EmeraldOffline.copy(alpha = 0.20f) else SurfaceElevated
                ) {
                    Text(
                        text = if (settings.offlineOnlyMode) "Offline" else "Hybrid",
                        color = if (settings.offlineOnlyMode) EmeraldOffline else accentColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
                    )
                }

                Spacer(modifier = Modifier.width(5.dp))

                Surface(
                    modifier = Modifier.clickable { showSleepModal = true },
                    shape = RoundedCornerShape(50),
                    color = if (sleepTimer.isActive) AmberAccent.copy(alpha = 0.22f) else SurfaceElevated
                ) {
                    Text(
                        text = if (sleepTimer.isActive) {
                            // Integer division rounds down. For example, 119 seconds left shows
                            // "1m" and 59 seconds shows "0m". When the timer is set to stop at the
                            // end of the track, the label shows "Ends" no matter how many seconds
                            // remain.
                            if (sleepTimer.stopAtEndOfTrack) "Ends" else "${sleepTimer.remainingSeconds / 60}m"
                        } else {
                            "Sleep"
                        },
                        color = if (sleepTimer.isActive) AmberAccent else TextPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
                    )
                }

                IconButton(onClick = { showCompactSettingsSheet = true }, modifier = Modifier.size(34.dp)) {
                    Text("⚙", color = TextPrimary, fontSize = 18.sp)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, SurfaceElevated, RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(14.dp),
                color = SurfaceCard
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The arguments are positional: selected flag, label, short description, icon,
                    // active colour, weight modifier, and the trailing click lambda. Each pill
                    // gets weight 1f, so the three share the card's width equally.
                    ModeTogglePill(
                        activeCategory == MediaCategory.AUDIOBOOK,
                        "Books",
                        "Chapters",
                        Icons.Default.Star,
                        SkyPrimary,
                        Modifier.weight(1f)
                    ) { onToggleCategory(MediaCategory.AUDIOBOOK) }
                    ModeTogglePill(
                        activeCategory == MediaCategory.MUSIC,
                        "Music",
                        "Tracks",
                        Icons.Default.Favorite,
                        MusicAccent,
                        Modifier.weight(1f)
                    ) { onToggleCategory(MediaCategory.MUSIC) }
                    ModeTogglePill(
                        activeCategory == MediaCategory.YOUTUBE,
                        "YouTube",
                        "Videos",
                        Icons.Default.PlayArrow,
                        YouTubeAccent,
                        Modifier.weight(1f)
                    ) { onToggleCategory(MediaCategory.YOUTUBE) }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Compact source rail for the connected cloud accounts
            if (!isYouTube) {
                // The rail is keyed by account id. Compose lazy lists need unique keys, so two
                // accounts with the same id would fail at runtime.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(sourceAccounts, key = { it.id }) { account ->
                        val active = explorer.selectedAccountId == account.id
                        Surface(
                            modifier = Modifier
                                .border(1.dp, if (active) SkyPrimary.copy(alpha = 0.7f) else SurfaceElevated, RoundedCornerShape(50)),
                            shape = RoundedCornerShape(50),
                            color = if (active) SkyPrimary.copy(alpha = 0.17f) else SurfaceCard
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = account.email.ifBlank { account.displayName },
                                    color = TextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clickable {
                                            // Tapping the active account closes the explorer.
                                            // Tapping any other account selects it in folder
                                            // mode.
                                            if (active) onCloseExplorer() else onSelectAccountMode(account.id, "folder")
                                        }
                                        .padding(horizontal = 9.dp, vertical = 6.dp)
                                )
                                // The × button removes the account straight away through
                                // onRemoveAccount. This screen shows no confirmation step.
                                Text(
                                    text = "×",
                                    color = TextPrimary,
                                    fontSize = 11.sp,
                                    modifier = Modifier
                                        .clickable { onRemoveAccount(account.id) }
                                        .padding(end = 8.dp)
                                )
                            }
                        }
                    }
                    // This chip opens MultiAccountConnectDialog. Its border and fill follow the
                    // active category's accent.
                    item {
                        Surface(
                            modifier = Modifier
                                .clickable { showMultiAccountConnectDialog = true }
                                .border(1.dp, accentColor.copy(alpha = 0.65f), RoundedCornerShape(50)),
                            shape = RoundedCornerShape(50),
                            color = accentColor.copy(alpha = 0.12f)
                        ) {
                            Text(
                                text = "+ Add",
                                color = accentColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                    }
                    // This chip hands off to onPickFromAndroidGDriveApp. The same callback is
                    // reused by the empty state and by the explorer panel.
                    item {
                        Surface(
                            modifier = Modifier.clickable { onPickFromAndroidGDriveApp() },
                            shape = RoundedCornerShape(50),
                            color = SurfaceCard
                        ) {
                            Text(
                                text = "Drive app",
                                color = TextPrimary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                    }
                }
            } else {
                // Under YouTube the source rail is replaced by a search row. Its text lives in
                // importSearchTerm, which is separate from the library searchText.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = importSearchTerm,
                        onValueChange = { importSearchTerm = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Search YouTube or paste a link") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        trailingIcon = {
                            if (importSearchTerm.isNotEmpty()) {
                                // Clearing the field only empties the text. The results tab and
                                // the existing results stay as they are.
                                IconButton(onClick = { importSearchTerm = "" }) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            if (importSearchTerm.isNotBlank()) {
                                // The keyboard search action ignores blank input, sends the
                                // trimmed text, and moves to the results tab. Unlike the Go
                                // button, it does not check for links, so a pasted URL is sent as
                                // a search query.
                                onSearchYouTube(importSearchTerm.trim())
                                currentScreen = "yt_search"
                            }
                        }),
                        singleLine = true
                    )
                    // A trimmed query starting with "http" goes to onImportOrPlayYouTube with
                    // flags false, true and no playlist. The add-to-playlist dialog calls the same
                    // callback with true, false and a playlist id. Any other non-empty text runs a
                    // search and opens the results tab, and empty text does nothing.
                    Button(
                        onClick = {
                            val query = importSearchTerm.trim()
                            if (query.startsWith("http")) {
                                onImportOrPlayYouTube(query, false, true, null)
                            } else if (query.isNotEmpty()) {
                                onSearchYouTube(query)
                                currentScreen = "yt_search"
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = YouTubeAccent),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp)
                    ) {
                        // While results load, the label is replaced by a 16dp spinner. The button
                        // itself stays enabled.
                        if (isYtLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Go", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
            }

            // The banner depends only on oauthLoopbackInProgress, not on the active category or
            // the selected account.
            if (oauthLoopbackInProgress) {
                Spacer(modifier = Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = accentColor.copy(alpha = 0.16f)
                ) {
                    Text(
                        text = "Waiting for Google sign-in…",
                        color = accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                    )
                }
            }

            // The selected account is looked up only among sourceAccounts, and never under
            // YouTube. A selection that is missing from the rail therefore leaves the library view
            // showing instead of the explorer.
            val selectedAccount = if (!isYouTube) {
                sourceAccounts.firstOrNull { it.id == explorer.selectedAccountId }
            } else {
                null
            }

            if (selectedAccount != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The map is looked up by the account email lowercased with Locale.ROOT. The keys
                // of vaultQuickAuthHelpers must be lowercased the same way, or the helper is not
                // found and the panel receives null.
                val quickAuthHelper = vaultQuickAuthHelpers[selectedAccount.email.lowercase(Locale.ROOT)]
                // The arguments are positional. Several of them share a function type, for example
                // (String) -> Unit for the query change and the mode selection, so swapping two of
                // them would still compile and silently connect the wrong action.
                InlineDriveExplorerPanel(
                    selectedAccount,
                    quickAuthHelper,
                    explorer,
                    activeCategory,
                    accentColor,
                    cloudSearchText,
                    { cloudSearchText = it },
                    { mode -> onSelectAccountMode(selectedAccount.id, mode) },
                    { onSearchCloud(cloudSearchText) },
                    onRefreshExplorer,
                    onCloseExplorer,
                    onBreadcrumbClick,
                    onOpenSubfolder,
                    { recursive -> onImportExplorerFolder(activeCategory, recursive) },
                    { item -> onImportSingleCloudFile(item, activeCategory) },
                    { item -> playlistToAddCloudItem = item },
                    onCopySecretAutoClear,
                    { hintEmail -> onStartOAuthLoopback("", "", hintEmail) },
                    onPickFromAndroidGDriveApp,
                    Modifier.weight(1f)
                )
            } else {
                Spacer(modifier = Modifier.height(8.dp))
                // The library search field is shown only for Books and Music. Under YouTube,
                // searchText is also reset by its remember key.
                if (!isYouTube) {
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(if (isMusic) "Search music" else "Search audiobooks") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        trailingIcon = {
                            if (searchText.isNotEmpty()) {
                                IconButton(onClick = { searchText = "" }) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LazyRow(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The chips are built in a fixed order, and the optional ones appear only
                        // when they have content. For example, under YouTube with 12 results, 3
                        // filtered books, no playlists and 2 bookmarks, the chips read Results 12,
                        // All 3, Offline, Bookmarks 2. Because filteredBooks also depends on the
                        // current tab, the All count shows only offline books while the Offline
                        // tab is selected.
                        val tabs = buildList {
                            if (isYouTube && ytSearchResults.isNotEmpty()) add("yt_search" to "Results ${ytSearchResults.size}")
                            add("library" to "All ${filteredBooks.size}")
                            add("offline" to "Offline")
                            if (filteredPlaylists.isNotEmpty()) add("playlists" to "Playlists ${filteredPlaylists.size}")
                            if (bookmarks.isNotEmpty()) add("bookmarks" to "Bookmarks ${bookmarks.size}")
                        }
                        // Each chip is keyed by its tab id string. Tapping a chip only writes
                        // currentScreen, and the list below switches on that value.
                        items(tabs, key = { it.first }) { (tab, label) ->
                            val selected = currentScreen == tab
                            Surface(
                                modifier = Modifier.clickable { currentScreen = tab },
                                shape = RoundedCornerShape(50),
                                color = if (selected) SkyPrimary.copy(alpha = 0.2f) else SurfaceElevated
                            ) {
                                Text(
                                    text = label,
                                    color = TextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp)
                                )
                            }
                        }
                        // The resume chip is shown only under YouTube. It sends a transform that
                        // flips the flag on the caller's current settings rather than on this
                        // screen's copy. Its label reads resumeEnabled, which under YouTube equals
                        // settings.youtubeResumeEnabled.
                        if (isYouTube) {
                            item {
                                Surface(
                                    modifier = Modifier.clickable {
                                        onUpdateSettings { current ->
                                            current.copy(youtubeResumeEnabled = !current.youtubeResumeEnabled)
                                        }
                                    },
                                    shape = RoundedCornerShape(50),
                                    color = SurfaceElevated
                                ) {
                                    Text(
                                        text = if (resumeEnabled) "Resume on" else "Resume off",
                                        color = TextPrimary,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp)
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    // The floating button opens the create-playlist dialog for the active
                    // category. A playlist created there switches the view to the playlists tab.
                    SmallFloatingActionButton(
                        onClick = { showCreatePlaylistDialog = true },
                        containerColor = accentColor,
                        contentColor = Color(0xFF061320)
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The 120dp bottom padding lets the last rows scroll clear of the player slot
                // drawn over the bottom of the Box.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The branches are checked in order. The results list appears only while
                    // YouTube is active and the results tab is selected. The bookmarks tab comes
                    // next, and every other tab value, including library, offline and playlists,
                    // falls through to the final branch.
                    when {
                        isYouTube && currentScreen == "yt_search" -> {
                            if (isYtLoading) {
                                item {
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = YouTubeAccent)
                                }
                            }
                            // An error line is added only for a non-null, non-blank message. The
                            // loading bar above it and any results from the previous search can
                            // appear at the same time.
                            ytError?.takeIf { it.isNotBlank() }?.let { error ->
                                item {
                                    Text(text = error, color = Color(0xFFFECACA), fontSize = 11.sp)
                                }
                            }
                            // Result URLs are keys and must be unique within the list.
                            items(ytSearchResults, key = { it.url }) { ytEntry ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = ytEntry.title,
                                        color = TextPrimary,
                                        fontSize = 12.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Play sends the result URL with the same flags as pasting a
                                    // link into the Go field. The + button instead sets the
                                    // pending YouTube item, which opens the add-to-playlist
                                    // dialog.
                                    TextButton(onClick = { onImportOrPlayYouTube(ytEntry.url, false, true, null) }) {
                                        Text("Play", color = YouTubeAccent, fontWeight = FontWeight.Bold)
                                    }
                                    TextButton(onClick = { playlistToAddYouTube = ytEntry }) {
                                        Text("+", color = YouTubeAccent, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }

                        currentScreen == "bookmarks" -> {
                            // Every bookmark passed in is listed, keyed by id. The category and
                            // the search text do not filter this list. Tapping the note jumps to
                            // the bookmark, and Delete passes only its id.
                            items(bookmarks, key = { it.id }) { bookmark ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = bookmark.note,
                                        color = TextPrimary,
                                        fontSize = 12.sp,
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable { onJumpBookmark(bookmark) }
                                            .padding(vertical = 6.dp)
                                    )
                                    TextButton(onClick = { onDeleteBookmark(bookmark.id) }) {
                                        Text("Delete", color = accentColor)
                                    }
                                }
                            }
                        }

                        else -> {
                            // The resume card appears only when no library search is typed, so it
                            // does not sit above a filtered list. Its key "resume" stays distinct
                            // from the prefixed book and playlist keys.
                            if (resumeBook != null && searchText.isBlank()) {
                                item(key = "resume") {
                                    ResumeHeroCard(resumeBook, accentColor, { onPlayBook(resumeBook) })
                                }
                            }
                            // Play all and Shuffle appear only for music that has at least one
                            // visible track. They call onPlayAllMusic with false and true
                            // respectively.
                            if (isMusic && filteredBooks.isNotEmpty()) {
                                item(key = "play_all") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Button(
                                            onClick = { onPlayAllMusic(false) },
                                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                                        ) {
                                            Text("Play all", fontWeight = FontWeight.Bold)
                                        }
                                        Button(
                                            onClick = { onPlayAllMusic(true) },
                                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                                        ) {
                                            Text("Shuffle", fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                            // The empty card shows when no books match and either no playlists
                            // match or the Offline tab is selected. For example, on the Offline
                            // tab with two playlists but no offline books, it still shows, because
                            // that tab never lists playlists.
                            if (filteredBooks.isEmpty() && (filteredPlaylists.isEmpty() || currentScreen == "offline")) {
                                item(key = "empty") {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text("Nothing here yet.", color = TextPrimary, fontSize = 12.sp)
                                        Button(
                                            onClick = { showMultiAccountConnectDialog = true },
                                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                                        ) {
                                            Text("Connect a source", fontWeight = FontWeight.Bold)
                                        }
                                        TextButton(onClick = onPickFromAndroidGDriveApp) {
                                            Text("Pick from Drive app", color = accentColor)
                                        }
                                        TextButton(onClick = { showCreatePlaylistDialog = true }) {
                                            Text("New playlist", color = accentColor)
                                        }
                                    }
                                }
                            }
                            // Playlists are listed on the library and playlists tabs. The
                            // "playlist_" and "book_" key prefixes keep a playlist and a book that
                            // share an id from colliding in the same LazyColumn.
                            if (currentScreen == "library" || currentScreen == "playlists") {
                                items(filteredPlaylists, key = { "playlist_${it.id}" }) { playlist ->
                                    PlaylistRowCard(
                                        playlist,
                                        accentColor,
                                        resumeEnabled,
                                        downloadProgress[playlist.id],
                                        { onPlayPlaylist(playlist, false) },
                                        { onPlayPlaylist(playlist, true) },
                                        { playlistToEditTracks = playlist },
                                        { onDownloadPlaylist(playlist) },
                                        { onDeletePlaylistOffline(playlist) },
                                        { onDeletePlaylist(playlist) }
                                    )
                                }
                            }
                            // Books are listed on every tab except playlists. On the Offline tab
                            // they are already limited by the offline test in filteredBooks.
                            if (currentScreen != "playlists") {
                                items(filteredBooks, key = { "book_${it.id}" }) { book ->
                                    CollectionRowCard(
                                        book,
                                        accentColor,
                                        resumeEnabled,
                                        downloadProgress[book.id],
                                        { onPlayBook(book) },
                                        { playlistToAddBook = book },
                                        { onDownloadBook(book) },
                                        { onDeleteBookOffline(book) },
                                        { onToggleFinished(book) },
                                        { onDeleteBook(book) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The player slot is composed after the column and aligned to the bottom, so it draws on
        // top of the list.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            bottomPlayerSlot()
        }
    }

    // The dialogs are composed outside the Box and after it. Each one is driven only by its own
    // state field, so several flags being set at once would compose several dialogs.
    if (backupModalTab != null) {
        // A delegated var cannot be smart-cast after the null check, which is why the elvis is
        // needed. The 0 fallback is not reached while the check above holds.
        val initialTab = backupModalTab ?: 0
        // The backup modal counts Google Drive as connected when any Google OAuth account in the
        // rail has an access token or a refresh token that is not blank.
        val hasGoogleDriveAuth = sourceAccounts.any {
            it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                (it.accessToken.isNotBlank() || it.refreshToken.isNotBlank())
        }
        // The import callback passes onImportSelectedVaultAccounts a completion lambda that closes
        // this modal. The modal closes only when the caller invokes that lambda, not as soon as
        // the selection is sent.
        BackupAndHaRiLoginModal(
            initialTab,
            settings.savedHaRiLoginUrl,
            vaultState,
            hasGoogleDriveAuth,
            hasPendingEncryptedBackup,
            { backupModalTab = null },
            onPullVaultFromServer,
            onPullVaultFromDrive,
            onPickVaultFile,
            onUnlockPendingVault,
            { selected -> onImportSelectedVaultAccounts(selected) { backupModalTab = null } },
            onPullAppBackupFromDrive,
            onPickBackupFileToRestore,
            onUnlockPendingBackup,
            onExportAppBackupToFile,
            onPushCloudflareBackup,
            onPullCloudflareBackup,
            onCheckCloudflareUpdate
        )
    }

    if (showMultiAccountConnectDialog) {
        val hasGoogleDriveAuth = sourceAccounts.any {
            it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                (it.accessToken.isNotBlank() || it.refreshToken.isNotBlank())
        }
        // Every action except the vault one closes this dialog before calling its callback.
        // Because of that, a picker or sign-in flow the callback starts is not shown behind an
        // open dialog.
        MultiAccountConnectDialog(
            settings.savedOAuthClientId,
            settings.savedOAuthClientSecret,
            hasGoogleDriveAuth,
            { showMultiAccountConnectDialog = false },
            {
                // Old vault messages are cleared before the backup modal opens on tab 0. Otherwise
                // the modal would show status left over from an earlier session.
                onClearVaultMessages()
                showMultiAccountConnectDialog = false
                backupModalTab = 0
            },
            {
                showMultiAccountConnectDialog = false
                onPickConfigFile()
            },
            { text ->
                showMultiAccountConnectDialog = false
                onImportCredentialsText(text)
            },
            { clientId, clientSecret ->
                showMultiAccountConnectDialog = false
                // The entered client id and secret start the loopback with an empty hint. The
                // explorer's sign-in action instead passes blank credentials and the account's
                // hint email.
                onStartOAuthLoopback(clientId, clientSecret, "")
            },
            { link, apiKey, title ->
                showMultiAccountConnectDialog = false
                onConnectSharedLink(link, apiKey, title)
            },
            {
                showMultiAccountConnectDialog = false
                onPickLocalFolderTree()
            },
            { name, serverUrl, username, password ->
                showMultiAccountConnectDialog = false
                onConnectWebDav(name, serverUrl, username, password)
            }
        )
    }

    if (showCreatePlaylistDialog) {
        // The name is remembered inside the if block, so it is discarded when the dialog closes
        // and starts empty the next time it opens.
        var newPlaylistName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreatePlaylistDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newPlaylistName.isNotBlank()) {
                            // Blank names are ignored and the dialog stays open. A valid name is
                            // trimmed and created in the active category, and the view switches to
                            // the playlists tab. The playlist that onCreatePlaylist returns is not
                            // used here.
                            onCreatePlaylist(newPlaylistName.trim(), activeCategory)
                            currentScreen = "playlists"
                            showCreatePlaylistDialog = false
                        }
                    }
                ) {
                    Text("Create", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreatePlaylistDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text(if (activeCategory == MediaCategory.MUSIC) "New music playlist" else "New playlist") },
            text = {
                OutlinedTextField(
                    value = newPlaylistName,
                    onValueChange = { newPlaylistName = it },
                    placeholder = { Text("Playlist name") },
                    singleLine = true
                )
            }
        )
    }

    // The shared add-to-playlist dialog opens when a book, a cloud file or a YouTube result is
    // pending.
    if (playlistToAddBook != null || playlistToAddCloudItem != null || playlistToAddYouTube != null) {
        // Only the playlists of the active category are offered. The search text and offline-only
        // mode do not narrow this list, unlike the library view.
        val categoryPlaylists = playlists.filter { it.category == activeCategory }
        var newPlaylistName by remember { mutableStateOf("") }
        // Adds whichever item is pending to the given playlist, then closes the dialog
        val addPendingTo: (String) -> Unit = { playlistId ->
            playlistToAddBook?.let { onAddBookToPlaylist(it, playlistId) }
            playlistToAddCloudItem?.let { onAddCloudItemToPlaylist(it, playlistId) }
            playlistToAddYouTube?.let { onImportOrPlayYouTube(it.url, true, false, playlistId) }
            playlistToAddBook = null
            playlistToAddCloudItem = null
            playlistToAddYouTube = null
        }
        // Create & add is enabled only for a non-blank name. It creates the playlist in the active
        // category, then passes the returned playlist's id to addPendingTo. The item is therefore
        // added to the playlist that was just created. Dismiss and Cancel clear all three pending
        // fields without adding anything.
        AlertDialog(
            onDismissRequest = {
                playlistToAddBook = null
                playlistToAddCloudItem = null
                playlistToAddYouTube = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val createdPlaylist = onCreatePlaylist(newPlaylistName.trim(), activeCategory)
                        addPendingTo(createdPlaylist.id)
                    },
                    enabled = newPlaylistName.isNotBlank()
                ) {
                    Text("Create & add", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        playlistToAddBook = null
                        playlistToAddCloudItem = null
                        playlistToAddYouTube = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text(if (activeCategory == MediaCategory.MUSIC) "Add to music playlist" else "Add to playlist") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newPlaylistName,
                        onValueChange = { newPlaylistName = it },
                        placeholder = { Text("New playlist name") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Each existing playlist row adds the pending item to that playlist's id
                    // through addPendingTo, which also closes the dialog.
                    categoryPlaylists.forEach { playlistEntry ->
                        Text(
                            text = "+ ${playlistEntry.name}",
                            color = accentColor,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { addPendingTo(playlistEntry.id) }
                                .padding(vertical = 6.dp)
                        )
                    }
                }
            }
        )
    }

    if (playlistToEditTracks != null) {
        // The !! is needed because a delegated var cannot be smart-cast. It is read once into a
        // local, so the lambdas below keep using this same playlist.
        val playlist = playlistToEditTracks!!
        // The track list is fetched through getPlaylistItems and cached until the playlist or the
        // playlists list changes. After onRemovePlaylistItem, the rows here update only when the
        // caller supplies a new playlists value.
        val playlistItems = remember(playlist, playlists) { getPlaylistItems(playlist.id) }
        AlertDialog(
            onDismissRequest = { playlistToEditTracks = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onPlayPlaylist(playlist, false)
                        playlistToEditTracks = null
                    }
                ) {
                    Text("Play", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { playlistToEditTracks = null }) {
                    Text("Close")
                }
            },
            title = { Text("${playlist.name} · ${playlistItems.size}") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tracks are listed without keys, so rows are matched by position. Remove
                    // passes both the playlist id and the track item id.
                    items(playlistItems) { trackItem ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = trackItem.title,
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f)
                            )
                            TextButton(onClick = { onRemovePlaylistItem(playlist.id, trackItem.id) }) {
                                Text("Remove")
                            }
                        }
                    }
                }
            }
        )
    }

    if (showSleepModal) {
        // isMusicStyle is the negation of resumeEnabled. It is true for music, false for
        // audiobooks, and under YouTube follows the resume setting. Each action closes the modal
        // after its callback, but the modal's own Close button only dismisses it.
        SleepTimerModal(
            sleepTimer,
            !resumeEnabled,
            { showSleepModal = false },
            { minutes ->
                onSetSleepMinutes(minutes)
                showSleepModal = false
            },
            {
                onSetSleepEndOfTrack()
                showSleepModal = false
            },
            {
                onCancelSleepTimer()
                showSleepModal = false
            }
        )
    }

    if (showCompactSettingsSheet) {
        // The settings modal applies changes through onUpdateSettings transforms. This screen
        // never copies settings itself.
        CompactSettingsModal(
            settings,
            totalOfflineSizeBytes,
            { showCompactSettingsSheet = false },
            onUpdateSettings,
            onClearOfflineCache
        )
    }

    if (showUpgradeCenterSheet) {
        // The upgrade modal itself refuses to close while a download is running. This screen only
        // hides it through the dismiss lambda.
        UpgradeCenterModal(
            upgradeState,
            { showUpgradeCenterSheet = false },
            onRefreshUpgradeInfo,
            onPullAndInstallUpgrade,
            onInstallReadyUpgradeApk,
            onOpenBrowserUpgradeApk
        )
    }
}

/**
 * These tab identifiers hold the same strings that HaRiPlaySingleScreen compares against
 * currentScreen.
 */
private const val TAB_BOOKMARKS = "bookmarks"

private const val TAB_LIBRARY = "library"

private const val TAB_OFFLINE = "offline"

private const val TAB_PLAYLISTS = "playlists"

private const val TAB_YOUTUBE = "yt_search"

/**
 * Like the other getters here, it returns the holder's current value through component1, which is
 * the destructuring form of reading value. A read inside composition subscribes the caller to
 * later changes.
 */
internal fun getCategoryFilter(
    categoryFilter: MutableState<String>,
): String = categoryFilter.component1()

internal fun getBookFilterText(
    bookFilterText: MutableState<String>,
): String = bookFilterText.component1()

internal fun getSocialSearchText(
    socialSearchText: MutableState<String>,
): String = socialSearchText.component1()

private fun getNewPlaylistName(
    newPlaylistName: MutableState<String>,
): String = newPlaylistName.component1()

private fun getShowAddSourcePanel(
    showAddSourcePanel: MutableState<Boolean>,
): Boolean = showAddSourcePanel.component1()

/**
 * A write to value notifies every reader of this holder, so composables showing the panel
 * recompose with the new visibility.
 */
internal fun setShowAddSourcePanel(
    showAddSourcePanel: MutableState<Boolean>,
    value: Boolean,
) {
    showAddSourcePanel.value = value
}

private fun setCategoryFilter(
    categoryFilter: MutableState<String>,
    value: String,
) {
    categoryFilter.value = value
}

/**
 * Holds an optional integer target, where null means no target is set. Its setter below is used by
 * the selection and folder-picker handlers.
 */
private fun getCloudBrowseTarget(
    cloudBrowseTarget: MutableState<Int?>,
): Int? = cloudBrowseTarget.component1()

private fun setCloudBrowseTarget(
    cloudBrowseTarget: MutableState<Int?>,
    value: Int?,
) {
    cloudBrowseTarget.value = value
}

private fun getMainAddSourcePanelPreventDismiss(
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
): Boolean = mainAddSourcePanelPreventDismiss.component1()

private fun setMainAddSourcePanelPreventDismiss(
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    mainAddSourcePanelPreventDismiss.value = value
}

private fun getYtPlaylistPanelPreventDismiss(
    ytPlaylistPanelPreventDismiss: MutableState<Boolean>,
): Boolean = ytPlaylistPanelPreventDismiss.component1()

internal fun setYtPlaylistPanelPreventDismiss(
    ytPlaylistPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    ytPlaylistPanelPreventDismiss.value = value
}

private fun getLocalFolderPanelPreventDismiss(
    localFolderPanelPreventDismiss: MutableState<Boolean>,
): Boolean = localFolderPanelPreventDismiss.component1()

private fun setLocalFolderPanelPreventDismiss(
    localFolderPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    localFolderPanelPreventDismiss.value = value
}

private fun getCloudLinkPanelPreventDismiss(
    cloudLinkPanelPreventDismiss: MutableState<Boolean>,
): Boolean = cloudLinkPanelPreventDismiss.component1()

private fun setCloudLinkPanelPreventDismiss(
    cloudLinkPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    cloudLinkPanelPreventDismiss.value = value
}

internal fun getContentViewBook(
    contentViewBook: MutableState<Audiobook?>,
): Audiobook? = contentViewBook.component1()

internal fun getCloudPickerFile(
    cloudPickerFile: MutableState<DriveItem?>,
): DriveItem? = cloudPickerFile.component1()

internal fun getCloudOpenActionPick(
    cloudOpenActionPick: MutableState<String>,
): String = cloudOpenActionPick.component1()

private fun getAddSelectionPlaylistBound(
    addSelectionPlaylistBound: MutableState<MediaPlaylist?>,
): MediaPlaylist? = addSelectionPlaylistBound.component1()

/**
 * The prevent-dismiss flag is set before the callback runs. Whatever the callback opens can
 * therefore already rely on the add-source panel staying open.
 */
private fun onPickYouTubeUrlClicked(
    onPickYouTubeUrl: () -> Unit,
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
) {
    setMainAddSourcePanelPreventDismiss(mainAddSourcePanelPreventDismiss, true)
    onPickYouTubeUrl.invoke()
}

/**
 * Sends the negated current offline-only value, the same rule the screen's Offline/Hybrid pill
 * applies.
 */
private fun onOfflineOnlyToggled(
    onOfflineOnlyChange: (Boolean) -> Unit,
    settings: AppSettings,
) {
    onOfflineOnlyChange.invoke(
        !settings.offlineOnlyMode,
    )
}

/**
 * Switches the filter to "yt_search" first, then searches the raw text. Unlike
 * onSocialSearchSubmit, it does not trim the text or check it for links.
 */
private fun onSocialSearchImeAction(
    onYouTubeSearch: (String) -> Unit,
    categoryFilter: MutableState<String>,
    socialSearchText: MutableState<String>,
    keyboardActionScope: KeyboardActionScope,
) {
    setCategoryFilter(categoryFilter, "yt_search")
    onYouTubeSearch.invoke(
        getSocialSearchText(socialSearchText),
    )
}

private fun onSocialSearchSubmit(
    onQuickPlay: (String, Boolean, Boolean?, Any?) -> Unit,
    onYouTubeSearch: (String) -> Unit,
    socialSearchText: MutableState<String>,
    categoryFilter: MutableState<String>,
) {
    val raw = getSocialSearchText(socialSearchText).trim()
    // Links are played directly; any other text runs a YouTube search.
    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.contains("youtu.be/")) {
        onQuickPlay.invoke(
            raw,
            true,
            false,
            null,
        )
    } else {
        setCategoryFilter(categoryFilter, "yt_search")
        onYouTubeSearch.invoke(raw)
    }
}

/**
 * Forwards the account id and the action string unchanged. How the action is handled is decided by
 * the callback.
 */
private fun onCloudQuickActionSelected(
    onCloudQuickAction: (String, String) -> Unit,
    acc: CloudAccount,
    action: String,
) {
    onCloudQuickAction.invoke(
        acc.id,
        action,
    )
}

/**
 * Passes the typed name as it is, without trimming or checking for blank text. Any such checks are
 * left to onAddPlaylist.
 */
private fun onAddPlaylistClicked(
    onAddPlaylist: (String) -> Unit,
    newPlaylistName: MutableState<String>,
) {
    onAddPlaylist.invoke(
        getNewPlaylistName(newPlaylistName),
    )
}

/**
 * The completion lambda clears the browse target. It runs only if onAssignSelectionToCategory
 * calls it, so a failed or cancelled assignment leaves the target set.
 */
private fun onAssignSelectionConfirmed(
    onAssignSelectionToCategory: (List<DriveItem>, () -> Unit) -> Unit,
    cloudBrowseTarget: MutableState<Int?>,
    selection: List<DriveItem>,
) {
    onAssignSelectionToCategory.invoke(
        selection,
    ) {
        setCloudBrowseTarget(cloudBrowseTarget, null)
    }
}

/**
 * The order is: close the add-source panel, start the picker, then set the browse target to 1. The
 * target is therefore already set by the time the picker's result comes back on a later frame.
 */
private fun onPickAndroidSafFolderClicked(
    onPickAndroidSafFolder: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    cloudBrowseTarget: MutableState<Int?>,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onPickAndroidSafFolder.invoke()
    setCloudBrowseTarget(cloudBrowseTarget, 1)
}

/**
 * Closes the add-source panel before starting the folder picker, so the panel is not left open
 * behind it.
 */
private fun onPickLocalFolderClicked(
    onPickLocalFolderForAudiobooks: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onPickLocalFolderForAudiobooks.invoke()
}

/**
 * Closes the panel, then passes the raw text on as it is.
 */
private fun onAddYouTubePlaylistSubmitted(
    onAddYouTubePlaylist: (String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    raw: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddYouTubePlaylist.invoke(raw)
}

/**
 * Closes the panel and passes an empty third argument. This matches the screen's connect dialog,
 * which starts OAuth with an empty hint.
 */
private fun onAddClientCredentialsSubmitted(
    onAddClientAccount: (String, String, String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    clientId: String,
    clientSecret: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddClientAccount.invoke(
        clientId,
        clientSecret,
        "",
    )
}

/**
 * Closes the panel, then forwards link, key and title in that order.
 */
private fun onAddCloudLinkSubmitted(
    onAddCloudLink: (String, String, String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    link: String,
    key: String,
    title: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddCloudLink.invoke(
        link,
        key,
        title,
    )
}

/**
 * Closes the panel before calling onAddDemoAccount.
 */
private fun onAddDemoAccountClicked(
    onAddDemoAccount: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddDemoAccount.invoke()
}

/**
 * A category toggle pill with three parts: an icon, a bold label when selected, and a one-line
 * description. Only the fill and the text colours change between the selected and unselected
 * states.
 */
@Composable
internal fun ModeTogglePill(
    selected: Boolean,
    label: String,
    description: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Unselected pills are transparent, so the surrounding card colour shows through. Only the
    // selected pill is filled with its category colour.
    val bg = if (selected) activeColor else Color.Transparent
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = shape,
        color = bg
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
        ) {
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else TextSecondary, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                color = if (selected) Color.White else TextSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontSize = 11.sp
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "·",
                color = if (selected) Color.White.copy(alpha = 0.45f) else TextSecondary.copy(alpha = 0.5f),
                fontSize = 10.sp
            )
            Spacer(Modifier.width(4.dp))
            // The description is held to one line with a tight line height, so the three pills
            // keep the same height inside the weighted row.
            Text(
                description,
                color = if (selected) Color.White.copy(alpha = 0.78f) else TextSecondary.copy(alpha = 0.72f),
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                fontSize = 9.5.sp,
                lineHeight = 10.sp,
                maxLines = 1
            )
        }
    }
}

/** Inline drive explorer panel. */
@Composable
private fun InlineDriveExplorerPanel(
    account: CloudAccount,
    vaultAccount: HaRiVaultAccount?,
    explorerState: CloudExplorerState,
    category: MediaCategory,
    accent: Color,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelectMode: (String) -> Unit,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
    onBreadcrumb: (Int) -> Unit,
    onOpenFolder: (String, String) -> Unit,
    onImportFolderHere: (Boolean) -> Unit,
    onPlaySingleFile: (DriveItem) -> Unit,
    onAddItemToPlaylist: (DriveItem) -> Unit,
    onCopySecretAutoClear: (String, String) -> Unit,
    onAuthorizeOAuthWithHint: (String) -> Unit,
    onOpenAndroidDriveApp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Under YouTube no account is selected, so this panel never shows for it. Any other category
    // is labelled "Audiobook".
    val catLabel = if (category == MediaCategory.MUSIC) "Music" else "Audiobook"
    // Only Google Drive OAuth accounts with both tokens blank count as needing sign-in. Other
    // providers never do.
    val needsSignIn = account.provider == com.syrolin.audiobooks.model.CloudProviderType.GOOGLE_DRIVE_OAUTH &&
        account.accessToken.isBlank() && account.refreshToken.isBlank()

    // tickMs drives the code display. The effect restarts whenever the secret changes, returns at
    // once when the secret is blank, and otherwise updates the time every 500 ms until the panel
    // leaves composition.
    var tickMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(vaultAccount?.totpSecret) {
        if (vaultAccount?.totpSecret.isNullOrBlank()) return@LaunchedEffect
        while (true) {
            tickMs = System.currentTimeMillis()
            kotlinx.coroutines.delay(500)
        }
    }
    // The code is recomputed on every tick from the secret and the current time, so it rolls over
    // on its own. It is null when the helper is missing or its secret is blank.
    val totpLive = remember(vaultAccount?.totpSecret, tickMs) {
        vaultAccount?.totpSecret?.takeIf { it.isNotBlank() }?.let {
            HaRiVaultCrypto.computeTotp(it, tickMs)
        }
    }

    // The 90dp bottom padding is applied before the border, so the gap lies outside the card. This
    // leaves room for the bottom player.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 90.dp)
            .border(
                1.dp,
                accent.copy(alpha = 0.4f),
                RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceCard
    ) {
        // The arguments are named, so their order here does not need to match the content
        // function's parameter order.
        InlineDriveExplorerPanelContent(
            vaultHelper = vaultAccount,
            needsOAuthToken = needsSignIn,
            liveTotp = totpLive,
            account = account,
            cloudSearchInput = query,
            onCloudSearchInputChange = onQueryChange,
            explorer = explorerState,
            modeAccent = accent,
            onBreadcrumb = onBreadcrumb,
            onOpenFolder = onOpenFolder,
            onPlaySingleFile = onPlaySingleFile,
            onAddItemToPlaylist = onAddItemToPlaylist,
            onRefresh = onRefresh,
            onClose = onClose,
            onCopySecretAutoClear = onCopySecretAutoClear,
            onAuthorizeOAuthWithHint = onAuthorizeOAuthWithHint,
            onOpenAndroidDriveApp = onOpenAndroidDriveApp,
            onSelectMode = onSelectMode,
            onSearch = onSearch,
            onImportFolderHere = onImportFolderHere,
            targetLabel = catLabel
        )
    }
}

/**
 * A YouTube result card. A tap anywhere on the card and a tap on its Play button both run onClick.
 */
@Composable
internal fun YouTubeResultRowCard( item: YouTubeSearchItem, onClick: () -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit, ) { Surface(modifier = Modifier .fillMaxWidth() .clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = SurfaceCard, ) { YouTubeResultRowCardContent(item, onClick, onFirstAction, onSecondAction) } }

/**
 * A YouTube empty-search card that wraps its content in a rounded Surface. The search field and
 * the results button are inside that content.
 */
@Composable
internal fun YouTubeEmptySearchCard(resultCount: Int, onClick: () -> Unit, onSearch: (String) -> Unit, ) { Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = SurfaceCard, ) { YouTubeEmptySearchCardContent(onSearch, resultCount, onClick) } }

/**
 * The remembered fields read initialIndex and hubUrl only on first composition, so later changes
 * to either parameter do not reset them. A blank hubUrl falls back to a built-in default hub URL.
 * The e-mail selection is seeded by the effect each time state.unlockedAccounts changes. Tapping
 * outside the dialog or pressing back calls onDismiss, just like the dismiss button.
 */
@Composable
internal fun BackupAndHaRiLoginModal( initialIndex: Int, hubUrl: String, state: VaultSyncUiState, hasConnectedOAuthDrive: Boolean, hasPendingEncryptedBackup: Boolean, onDismiss: () -> Unit, onPullVaultFromServer: (String, String, String) -> Unit, onPullVaultFromDrive: (String) -> Unit, onPickVaultFile: (String) -> Unit, onUnlockPendingVault: (String) -> Unit, onAccountsSelected: (List<HaRiVaultAccount>) -> Unit, onPullAppBackupFromDrive: (String) -> Unit, onPickBackupFileToRestore: (String) -> Unit, onUnlockPendingBackup: (String) -> Unit, onExportAppBackupToFile: (String) -> Unit, onPushCloudflareBackup: (String) -> Unit, onPullCloudflareBackup: (String) -> Unit, onCheckCloudflareUpdate: (Boolean) -> Unit, ) { val selectedIndex = remember { mutableIntStateOf(initialIndex) }; val backupPwd = remember { mutableStateOf("") }; val showPassword = remember { mutableStateOf(false) }; val hubUrlState = remember { mutableStateOf(hubUrl.ifBlank { "https://hub.vault-sync.example" }) }; val dashboardPwd = remember { mutableStateOf("") }; val masterPwd = remember { mutableStateOf("") }; val accountSearch = remember { mutableStateOf("") }; val selectedEmails = remember { mutableStateListOf<String>() }; LaunchedEffect(state.unlockedAccounts) { selectBackupEmails(state, selectedEmails) }; AlertDialog( onDismissRequest = onDismiss, confirmButton = { BackupAndHaRiLoginModalConfirmButton(state, onAccountsSelected, selectedIndex, selectedEmails) }, dismissButton = { BackupAndHaRiLoginModalDismissButton(onDismiss) }, title = { BackupAndHaRiLoginModalTitle() }, text = { BackupAndHaRiLoginModalContent(state, hasPendingEncryptedBackup, onUnlockPendingBackup, hasConnectedOAuthDrive, onPullAppBackupFromDrive, onUnlockPendingVault, onPullVaultFromServer, selectedEmails, selectedIndex, onPullCloudflareBackup, onPushCloudflareBackup, backupPwd, showPassword, onPickBackupFileToRestore, onExportAppBackupToFile, onCheckCloudflareUpdate, masterPwd, onPickVaultFile, onPullVaultFromDrive, hubUrlState, dashboardPwd, accountSearch) }, ) }

/** Title and uploader, then three actions: play (the card's own click), save, and add to a playlist. */
@Composable
private fun YouTubeResultRowCardContent(item: YouTubeSearchItem, onClick: () -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit) {
    // The text column takes the remaining width. The three buttons keep their natural size at the
    // end of the row.
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // Long titles wrap to two lines and then end with an ellipsis. The uploader name is
            // held to one line.
            Text(item.title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.uploaderName, color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onClick) { Text("Play", color = YouTubeAccent, fontWeight = FontWeight.Bold) }
        TextButton(onClick = onFirstAction) { Text("Save", color = YouTubeAccent) }
        TextButton(onClick = onSecondAction) { Text("+", color = YouTubeAccent, fontWeight = FontWeight.Bold) }
    }
}

/** A search field for an empty YouTube list; the results button shows only when there are results. */
@Composable
private fun YouTubeEmptySearchCardContent(onSearch: (String) -> Unit, resultCount: Int, onClick: () -> Unit) {
    // The query is local to this card and is not shared with the main screen's YouTube field.
    var query by remember { mutableStateOf("") }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Search YouTube") }, singleLine = true)
        // Blank text is ignored. Any other text is trimmed before it is passed to onSearch.
        Button(onClick = { if (query.isNotBlank()) onSearch(query.trim()) }, colors = ButtonDefaults.buttonColors(containerColor = YouTubeAccent)) {
            Text("Search", fontWeight = FontWeight.Bold)
        }
        if (resultCount > 0) {
            TextButton(onClick = onClick) { Text("Results $resultCount", color = YouTubeAccent) }
        }
    }
}

/** Imports the checked accounts; shown on the vault tab once accounts are unlocked. */
@Composable
private fun BackupAndHaRiLoginModalConfirmButton(state: VaultSyncUiState, onAccountsSelected: (List<HaRiVaultAccount>) -> Unit, tabState: MutableIntState, selectedEmails: SnapshotStateList<String>) {
    // The confirm button appears only on tab index 1 and only after the vault has unlocked
    // accounts. It sends the unlocked accounts whose email is checked, in their unlocked order.
    // For example, with three unlocked and two checked, it sends those two. It is disabled when
    // nothing is checked.
    if (tabState.intValue == 1 && state.unlockedAccounts.isNotEmpty()) {
        Button(
            onClick = { onAccountsSelected(state.unlockedAccounts.filter { it.email in selectedEmails }) },
            enabled = selectedEmails.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline),
            content = backupAndHaRiLoginButtonLabel(selectedEmails)
        )
    }
}

@Composable
private fun BackupAndHaRiLoginModalDismissButton(onDismiss: () -> Unit) {
    // Only calls onDismiss. The label is a fixed literal rather than a string resource.
    TextButton(onClick = onDismiss) { Text("Đóng") }
}

@Composable
private fun BackupAndHaRiLoginModalTitle() {
    Text("Sao lưu & HaRiLOGIN", fontWeight = FontWeight.Bold)
}

@Composable
private fun ResumeHeroCard(audiobook: Audiobook, accentColor: Color = SkyPrimary, onResume: () -> Unit) {
    // The dismissed id survives recomposition and saved-state restoration. It hides the card only
    // while the same book is the resume candidate, so a different book's card shows again.
    var dismissedResumeId by rememberSaveable { mutableStateOf<String?>(null) }
    // The function returns before composing anything. Because of that, the dismissed card takes no
    // space in the list.
    if (dismissedResumeId == audiobook.id) return
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onResume() },
        shape = RoundedCornerShape(16.dp),
        color = SurfaceElevated,
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BookCoverThumb(audiobook.title, audiobook.coverUrl, Modifier.size(48.dp))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "CONTINUE",
                    color = SkyPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = audiobook.title,
                    color = TextPrimary,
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
                color = SurfaceCard,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_dismiss),
                        tint = TextSecondary,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

@Composable
internal fun CollectionRowCard(
    audiobook: Audiobook,
    color: Color,
    showResume: Boolean,
    progress: Float?,
    onClick: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onDeleteOffline: () -> Unit,
    onToggleFinished: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu flag is owned here and passed into CollectionRowCardContent. The value that
    // function returns is invoked immediately as the card body.
    val showMenu = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = SurfaceCard,
    ) {
        CollectionRowCardContent(audiobook, showResume, progress, color, showMenu, onAddToPlaylist, onDownload, onDeleteOffline, onToggleFinished, onDelete)()
    }
}

@Composable
internal fun PlaylistRowCard(
    playlist: MediaPlaylist,
    color: Color,
    categoryResumes: Boolean,
    progress: Float?,
    onClick: () -> Unit,
    onShuffle: () -> Unit,
    onInspect: () -> Unit,
    onDownload: () -> Unit,
    onDeleteOffline: () -> Unit,
    onDelete: () -> Unit,
) {
    // The overflow menu's visibility is local to each row, so opening one playlist's menu does not
    // affect the other rows.
    var showMenu by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = SurfaceCard,
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Quick menu for the playlist: its tracks, the offline copy and deleting it.
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = TextSecondary)
                }
                // Each menu item closes the menu before running its action. The menu is therefore
                // gone if the action opens a dialog.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(text = { Text("Tracks") }, onClick = { showMenu = false; onInspect() })
                    // A playlist offers either to delete its offline copy or to download it,
                    // depending on isOfflineAvailable.
                    if (playlist.isOfflineAvailable) {
                        DropdownMenuItem(text = { Text("Delete offline copy") }, onClick = { showMenu = false; onDeleteOffline() })
                    } else {
                        DropdownMenuItem(text = { Text("Download offline") }, onClick = { showMenu = false; onDownload() })
                    }
                    DropdownMenuItem(text = { Text("Delete playlist") }, onClick = { showMenu = false; onDelete() })
                }
            }
            Spacer(Modifier.width(4.dp))
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = playlist.name,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The count is itemCount, so an empty playlist shows 0.
                Text(
                    text = stringResource(R.string.label_books_in_playlist, playlist.itemCount),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
                // The progress bar appears only while the caller has a downloadProgress entry for
                // this playlist id.
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = color,
                    )
                }
            }
            // Categories that resume (audiobooks, YouTube with resume on) play in order only.
            if (!categoryResumes) {
                // The shuffle icon is built by PlaylistRowCardShuffleIcon, and the returned value
                // is invoked in place, the same pattern as CollectionRowCardContent.
                IconButton(onClick = onShuffle) { PlaylistRowCardShuffleIcon(color)() }
            }
        }
    }
}

@Composable
internal fun EmptyStateCard(
    isMusic: Boolean,
    onOpenDrive1: () -> Unit,
    onOpenDrive2: () -> Unit,
    onAddAccount: () -> Unit,
    onOpenAndroidDrive: () -> Unit,
) {
    // Wraps the empty-state content in a rounded card and passes all four callbacks through
    // unchanged.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SurfaceCard,
    ) {
        EmptyStateCardContent(isMusic, onOpenDrive1, onOpenDrive2, onAddAccount, onOpenAndroidDrive)
    }
}

@Composable
internal fun MultiAccountConnectDialog(
    initialClientId: String,
    initialClientSecret: String,
    hasOAuth: Boolean,
    onDismissRequest: () -> Unit,
    onOpenHaRiLoginSync: () -> Unit,
    onPickConfigFile: () -> Unit,
    onPasteConfig: (String) -> Unit,
    onStartOAuth: (String, String) -> Unit,
    onSubmitSharedLink: (String, String, String) -> Unit,
    onPickLocalFolder: () -> Unit,
    onConnectWebDav: (String, String, String, String) -> Unit
) {
    // The tab index is 0 for config text or file, 1 for Google and 2 for a local folder, shared
    // link or WebDAV. It selects both the fields shown and the callback fired on confirm.
    val tab = remember { mutableIntStateOf(0) }
    // All field states are hoisted to dialog level. Switching tabs therefore keeps what was typed
    // on the other tabs until the dialog leaves composition.
    val rawText = remember { mutableStateOf("") }
    // The initial client id and secret are read only on first composition. Later changes to these
    // parameters do not reset what the user has typed.
    val clientId = remember { mutableStateOf(initialClientId) }
    val clientSecret = remember { mutableStateOf(initialClientSecret) }
    val sharedLink = remember { mutableStateOf("") }
    val sharedTitle = remember { mutableStateOf("") }
    val apiKey = remember { mutableStateOf("") }
    val wdUrl = remember { mutableStateOf("") }
    val wdName = remember { mutableStateOf("") }
    val wdUser = remember { mutableStateOf("") }
    val wdPass = remember { mutableStateOf("") }
    // The confirm and body builders get the same state holders. The body writes the fields, and
    // the confirm button reads them and the tab to choose which callback to fire.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            MultiAccountConnectDialogConfirmButton(onPasteConfig, onStartOAuth, onSubmitSharedLink, onConnectWebDav, tab, rawText, clientId, clientSecret, sharedLink, apiKey, sharedTitle, wdUrl, wdName, wdUser, wdPass)()
        },
        dismissButton = {
            MultiAccountConnectDialogDismissButton(onDismissRequest)
        },
        title = { Text("Connect account") },
        text = {
            MultiAccountConnectDialogBody(onOpenHaRiLoginSync, onPickConfigFile, onPickLocalFolder, hasOAuth, tab, rawText, clientId, clientSecret, sharedLink, sharedTitle, apiKey, wdUrl, wdName, wdUser, wdPass)()
        }
    )
}

@Composable
fun SleepTimerModal(
    sleepTimer: SleepTimerState,
    isMusicStyle: Boolean,
    onDismiss: () -> Unit,
    onSetSleepMinutes: (Int) -> Unit,
    onSetSleepEndOfTrack: () -> Unit,
    onCancelSleepTimer: () -> Unit
) {
    // The preset list is built inline, so each button sends its own value in minutes.
    val presets = listOf(15, 30, 45, 60, 90)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("Sleep timer") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each preset passes its value in minutes, so the 90 button calls
                // onSetSleepMinutes(90).
                presets.forEach { minutes ->
                    TextButton(onClick = { onSetSleepMinutes(minutes) }) {
                        Text("$minutes min")
                    }
                }
                // Music-style playback stops at the end of the track, everything else at the end of
                // the chapter.
                TextButton(onClick = onSetSleepEndOfTrack) {
                    Text(if (isMusicStyle) "End of track" else "End of chapter")
                }
                // Cancel appears only while a timer is running. The Close confirm button always
                // just dismisses.
                if (sleepTimer.isActive) {
                    TextButton(onClick = onCancelSleepTimer) {
                        Text("Cancel timer")
                    }
                }
            }
        }
    )
}

@Composable
internal fun CompactSettingsModal(
    settings: AppSettings,
    cacheSizeBytes: Long,
    onDismiss: () -> Unit,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onClearCache: () -> Unit
) {
    // Each option sets rewind and forward to the same value. Its button is disabled only when both
    // already equal it. For example, with rewind 10 and forward 30 every option is enabled, while
    // with both at 15 only the 15s button is disabled.
    val skipOptions = listOf(5, 10, 15, 30, 60)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("Settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    skipOptions.forEach { seconds ->
                        TextButton(
                            onClick = { onUpdateSettings { it.copy(rewindSeconds = seconds, forwardSeconds = seconds) } },
                            enabled = settings.rewindSeconds != seconds || settings.forwardSeconds != seconds
                        ) {
                            Text("${seconds}s")
                        }
                    }
                }
                // The cache size is shown as a raw byte count, with no unit conversion.
                Text("Cache: $cacheSizeBytes bytes")
                TextButton(onClick = onClearCache) {
                    Text("Clear cache")
                }
            }
        }
    )
}

@Composable
internal fun UpgradeCenterModal(
    state: UpgradeUiState,
    onDismiss: () -> Unit,
    onRefreshInfo: () -> Unit,
    onPullAndInstall: () -> Unit,
    onInstallReadyApk: () -> Unit,
    onOpenBrowserApk: () -> Unit
) {
    // While isDownloading is true, both an outside tap and the Close button are blocked. The
    // dialog can close only after the download ends.
    AlertDialog(
        // The dialog cannot be dismissed while a download is running
        onDismissRequest = {
            if (!state.isDownloading) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !state.isDownloading) {
                Text("Close")
            }
        },
        title = { Text("Updates") },
        text = {
            UpgradeCenterModalContent(state, onPullAndInstall, onInstallReadyApk, onRefreshInfo, onOpenBrowserApk)
        }
    )
}

// Setters backing the delegated state values held by the screen's composables.

internal fun setStringState5(state: MutableState<String>, s: String) {
    // Each setter in this group just writes the given value into the holder it receives, which
    // recomposes every reader of that holder.
    state.value = s
}

internal fun setStringState8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState11(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setIntegerState17(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

internal fun setAudiobookState32(state: MutableState<Audiobook>, audiobook: Audiobook) {
    state.value = audiobook
}

internal fun setDriveItemState35(state: MutableState<DriveItem>, item: DriveItem) {
    state.value = item
}

internal fun setStringState38(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setPlaylistState41(state: MutableState<MediaPlaylist>, playlist: MediaPlaylist) {
    state.value = playlist
}

internal fun setStringState148(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState154(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The primitive-specialised holders write longValue and intValue directly, which avoids boxing the
 * number.
 */
internal fun setLongState178(state: MutableLongState, l: Long) {
    state.longValue = l
}

internal fun setIntState190(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setStringState193(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState200(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState203(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState206(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState209(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setIntState231(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setStringState234(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState237(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState240(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState243(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState246(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState249(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState252(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState255(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState258(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState261(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
private fun MultiAccountConnectDialogFourTabs(
    initialEmail: String,
    initialPassword: String,
    isConnecting: Boolean,
    onDismissRequest: () -> Unit,
    onStartOAuth: () -> Unit,
    onOpenHelp: () -> Unit,
    onDisplayNameSubmit: (String) -> Unit,
    onEmailPasswordSubmit: (String, String) -> Unit,
    onServerSubmit: (String, String, String) -> Unit,
    onStartProviderAuth: () -> Unit,
    onProviderSubmit: (String, String, String, String) -> Unit
) {
    // The tab index is 0 for name, 1 for email, 2 for server and 3 for provider. Any other value
    // behaves like 3 in both the confirm handler and the body.
    var selectedTab by remember { mutableIntStateOf(0) }
    var displayName by remember { mutableStateOf("") }
    // The email and password are taken from the parameters only on first composition. Later
    // parameter changes do not overwrite what has been typed.
    var email by remember { mutableStateOf(initialEmail) }
    var password by remember { mutableStateOf(initialPassword) }
    var sourceUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var apiPort by remember { mutableStateOf("") }
    var bearerToken by remember { mutableStateOf("") }
    var oauthCodeOrUrl by remember { mutableStateOf("") }
    var providerNote by remember { mutableStateOf("") }
    var providerAccountLabel by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            // The submitted fields depend on the selected tab
            TextButton(onClick = {
                when (selectedTab) {
                    // Connect does not close the dialog. Closing is left to the callbacks or to
                    // onDismissRequest.
                    0 -> onDisplayNameSubmit(displayName)
                    1 -> onEmailPasswordSubmit(email, password)
                    // The server callback receives its arguments as URL, port, username, which is
                    // not the order the fields appear in.
                    2 -> onServerSubmit(sourceUrl, apiPort, username)
                    else -> onProviderSubmit(oauthCodeOrUrl, bearerToken, providerNote, providerAccountLabel)
                }
            }) {
                Text("Connect")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Cancel")
            }
        },
        title = { Text("Connect account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The button for the current tab is disabled, which marks it as selected.
                    // Switching tabs keeps all typed values because the states live at dialog
                    // level.
                    TextButton(onClick = { selectedTab = 0 }, enabled = selectedTab != 0) { Text("Name") }
                    TextButton(onClick = { selectedTab = 1 }, enabled = selectedTab != 1) { Text("Email") }
                    TextButton(onClick = { selectedTab = 2 }, enabled = selectedTab != 2) { Text("Server") }
                    TextButton(onClick = { selectedTab = 3 }, enabled = selectedTab != 3) { Text("Provider") }
                }
                when (selectedTab) {
                    0 -> {
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            label = { Text("Display name") },
                            singleLine = true
                        )
                        TextButton(onClick = onStartOAuth, enabled = !isConnecting) {
                            Text("Sign in")
                        }
                    }
                    1 -> {
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            singleLine = true
                        )
                        // PasswordVisualTransformation only masks the characters on screen. The
                        // state still holds the plain text that is sent to the callback.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Password") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        TextButton(onClick = onOpenHelp, enabled = !isConnecting) {
                            Text("Help")
                        }
                    }
                    2 -> {
                        OutlinedTextField(
                            value = sourceUrl,
                            onValueChange = { sourceUrl = it },
                            label = { Text("Server URL") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text("Username") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = apiPort,
                            onValueChange = { apiPort = it },
                            label = { Text("Port") },
                            singleLine = true
                        )
                    }
                    else -> {
                        OutlinedTextField(
                            value = oauthCodeOrUrl,
                            onValueChange = { oauthCodeOrUrl = it },
                            label = { Text("Code or URL") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = bearerToken,
                            onValueChange = { bearerToken = it },
                            label = { Text("Token") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        // The note and the account label are the third and fourth arguments to
                        // onProviderSubmit. The code or URL and the token come first and second.
                        OutlinedTextField(
                            value = providerNote,
                            onValueChange = { providerNote = it },
                            label = { Text("Note") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = providerAccountLabel,
                            onValueChange = { providerAccountLabel = it },
                            label = { Text("Account label") },
                            singleLine = true
                        )
                        TextButton(onClick = onStartProviderAuth, enabled = !isConnecting) {
                            Text("Authorize")
                        }
                    }
                }
            }
        }
    )
}
