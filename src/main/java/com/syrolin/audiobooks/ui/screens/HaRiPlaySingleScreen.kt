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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.cloud.HaRiVaultAccount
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
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.TextPrimary

import java.util.Locale

private val MusicAccent = Color(0xFFA855F7)
private val YouTubeAccent = Color(0xFFF43F5E)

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
    isUpgradeInstaller: Boolean,
    downloadProgress: Map<String, Float>,
    hasGoogleDriveToken: Boolean,
    driveTokenExpiryMs: Long,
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
    onPullVaultFromDrive: (String?) -> Unit,
    onPickVaultFile: (String?) -> Unit,
    onUnlockPendingVault: (String) -> Unit,
    onImportSelectedVaultAccounts: (List<HaRiVaultAccount>, () -> Unit) -> Unit,
    onPullAppBackupFromDrive: (String?) -> Unit,
    onPickBackupFileToRestore: (String?) -> Unit,
    onUnlockPendingBackup: (String) -> Unit,
    onExportAppBackupToFile: (String?) -> Unit,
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
    val isMusic = activeCategory == MediaCategory.MUSIC
    val isYouTube = activeCategory == MediaCategory.YOUTUBE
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

    // Keyed on activeCategory, so switching category always throws away the current tab. The
    // initial value is read only at that moment: YouTube opens on the results tab if results
    // already exist, and everything else opens on "library". Later changes to ytSearchResults do
    // not reset the tab on their own.
    var currentScreen by remember(activeCategory) {
        mutableStateOf(if (activeCategory == MediaCategory.YOUTUBE && ytSearchResults.isNotEmpty()) "yt_search" else "library")
    }
    var searchText by remember { mutableStateOf("") }
    var importSearchTerm by remember { mutableStateOf("") }
    var cloudSearchText by remember { mutableStateOf("") }
    var showMultiAccountConnectDialog by remember { mutableStateOf(false) }
    var backupModalTab by remember { mutableStateOf<Int?>(null) }
    var showUpgradeCenterSheet by remember { mutableStateOf(false) }
    var showCreatePlaylistDialog by remember { mutableStateOf(false) }
    var showSleepModal by remember { mutableStateOf(false) }
    var showCompactSettingsSheet by remember { mutableStateOf(false) }
    var playlistToAddBook by remember { mutableStateOf<Audiobook?>(null) }
    var playlistToAddCloudItem by remember { mutableStateOf<DriveItem?>(null) }
    var playlistToAddYouTube by remember { mutableStateOf<YouTubeSearchItem?>(null) }
    var playlistToEditTracks by remember { mutableStateOf<MediaPlaylist?>(null) }

    // currentScreen is a key because the "offline" tab adds its own filter here. Local-folder
    // books always count as available offline, both in offline-only mode and on that tab. The
    // search is case-insensitive and matches either the title or the author; a blank query matches
    // everything.
    val filteredBooks = remember(books, activeCategory, searchText, currentScreen, settings.offlineOnlyMode) {
        books.filter { book ->
            book.category == activeCategory &&
                (!settings.offlineOnlyMode || book.isOfflineAvailable || book.provider == CloudProviderType.LOCAL_FOLDER) &&
                (currentScreen != "offline" || book.isOfflineAvailable || book.provider == CloudProviderType.LOCAL_FOLDER) &&
                (searchText.isBlank() || book.title.contains(searchText, true) || book.author.contains(searchText, true))
        }
    }
    // Unlike books, playlists get no local-folder exemption, and the "offline" tab does not filter
    // them (currentScreen is not a key). That tab never lists playlists anyway.
    val filteredPlaylists = remember(playlists, activeCategory, searchText, settings.offlineOnlyMode) {
        playlists.filter { playlist ->
            playlist.category == activeCategory &&
                (!settings.offlineOnlyMode || playlist.isOfflineAvailable) &&
                (searchText.isBlank() || playlist.name.contains(searchText, true))
        }
    }
    // The keys cover everything resumeEnabled reads: activeCategory, plus
    // settings.youtubeResumeEnabled for YouTube. Any unfinished book with some progress qualifies
    // (a play timestamp, a position, or a track index past 0). The first match in the order of
    // books wins, so that list's order decides which card is shown.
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
    // Only these three providers get a pill in the rail; accounts of any other provider are never
    // listed. Ordering is by enum ordinal, and sortedBy is stable, so accounts of the same
    // provider keep the order they have in accounts.
    val sourceAccounts = remember(accounts) {
        accounts.filter {
            it.provider == CloudProviderType.HARI_CLOUD_EDGE ||
                it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH ||
                it.provider == CloudProviderType.WEBDAV
        }.sortedBy { it.provider.ordinal }
    }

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

                // The weighted spacer pushes the pills and the settings button to the end of the
                // row.
                Spacer(modifier = Modifier.weight(1f))

                Surface(
                    modifier = Modifier
                        .border(1.dp, (if (upgradeState.hasNewerVersion) EmeraldOffline else SkyPrimary).copy(alpha = 0.55f), RoundedCornerShape(50))
                        .clickable {
                            // Opening the sheet also asks for fresh upgrade info, so it does not
                            // show stale data.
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
                        // The new value is the inverse of the current setting. The list updates
                        // once settings come back changed.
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
                            // Integer division truncates the minutes: 119 s shows "1m", and
                            // anything under 60 s shows "0m".
                            if (sleepTimer.endOfTrackMode) "Ends" else "${sleepTimer.remainingSeconds / 60}m"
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
                    ModeTogglePill_3f6hBDE(
                        activeCategory == MediaCategory.AUDIOBOOK,
                        "Books",
                        "Chapters",
                        Icons.Default.Star,
                        SkyPrimary,
                        Modifier.weight(1f)
                    ) { onToggleCategory(MediaCategory.AUDIOBOOK) }
                    ModeTogglePill_3f6hBDE(
                        activeCategory == MediaCategory.MUSIC,
                        "Music",
                        "Tracks",
                        Icons.Default.Favorite,
                        MusicAccent,
                        Modifier.weight(1f)
                    ) { onToggleCategory(MediaCategory.MUSIC) }
                    ModeTogglePill_3f6hBDE(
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
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Account ids serve as keys, so they must be unique; LazyRow throws on
                    // duplicate keys.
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
                                    text = account.email,
                                    color = TextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clickable {
                                            // Tapping the active account closes the explorer.
                                            // Tapping any other account selects it with an empty
                                            // mode.
                                            if (active) onCloseExplorer() else onSelectAccountMode(account.id, "")
                                        }
                                        .padding(horizontal = 9.dp, vertical = 6.dp)
                                )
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
                                IconButton(onClick = { importSearchTerm = "" }) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            if (importSearchTerm.isNotBlank()) {
                                onSearchYouTube(importSearchTerm.trim())
                                currentScreen = "yt_search"
                            }
                        }),
                        singleLine = true
                    )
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
                        // The spinner only replaces the label; the button stays enabled while
                        // loading.
                        if (isYtLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Go", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
            }

            // The banner depends only on hasGoogleDriveToken, not on the active category or the
            // selected account.
            if (hasGoogleDriveToken) {
                Spacer(modifier = Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = accentColor.copy(alpha = 0.16f)
                ) {
                    Text(
                        text = "Google Drive connected",
                        color = accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                    )
                }
            }

            // The selection is looked up only among sourceAccounts. If explorer.selectedAccountId
            // names an account outside those providers, or none at all, the library view is shown
            // instead of the explorer.
            val selectedAccount = if (!isYouTube) {
                sourceAccounts.firstOrNull { it.id == explorer.selectedAccountId }
            } else {
                null
            }

            if (selectedAccount != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // Map lookups use the email lowercased with Locale.ROOT, so keys in
                // vaultQuickAuthHelpers must be lowercased the same way. Locale.ROOT keeps the
                // result from changing with the device language, as it would with the Turkish
                // dotted and dotless i. A miss passes null.
                val quickAuthHelper = vaultQuickAuthHelpers[selectedAccount.email.lowercase(Locale.ROOT)]
                // Modifier.weight(1f) lets the explorer take all the column height left below the
                // header.
                InlineDriveExplorerPanel__HBBRG0(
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
                        // Each tab id is added at most once, so the ids are usable as keys. The
                        // playlists and bookmarks tabs disappear when empty, but currentScreen may
                        // still hold their id. The list below is chosen by currentScreen, not by
                        // which pills are visible.
                        val tabs = buildList {
                            if (isYouTube && ytSearchResults.isNotEmpty()) add("yt_search" to "Results ${ytSearchResults.size}")
                            add("library" to "All ${filteredBooks.size}")
                            add("offline" to "Offline")
                            if (filteredPlaylists.isNotEmpty()) add("playlists" to "Playlists ${filteredPlaylists.size}")
                            if (bookmarks.isNotEmpty()) add("bookmarks" to "Bookmarks ${bookmarks.size}")
                        }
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
                        if (isYouTube) {
                            item {
                                Surface(
                                    modifier = Modifier.clickable {
                                        // The update takes a transform of the current settings, so
                                        // the toggle flips the latest value rather than the one
                                        // captured in this composition.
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
                    SmallFloatingActionButton(
                        onClick = { showCreatePlaylistDialog = true },
                        containerColor = accentColor,
                        contentColor = Color(0xFF061320)
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The 120dp bottom padding lets the last rows scroll clear of the player slot,
                // which is drawn over this column at the bottom of the Box.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Order matters here. "yt_search" is honoured only for YouTube; in any other
                    // category that value falls through to the library branch.
                    when {
                        isYouTube && currentScreen == "yt_search" -> {
                            if (isYtLoading) {
                                item {
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = YouTubeAccent)
                                }
                            }
                            ytError?.let { error ->
                                item {
                                    Text(text = error, color = Color(0xFFFECACA), fontSize = 11.sp)
                                }
                            }
                            // Result ids are keys and must be unique within the list.
                            items(ytSearchResults, key = { it.id }) { ytEntry ->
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
                                    TextButton(onClick = { onImportOrPlayYouTube(ytEntry.id, false, true, null) }) {
                                        Text("Play", color = YouTubeAccent, fontWeight = FontWeight.Bold)
                                    }
                                    TextButton(onClick = { playlistToAddYouTube = ytEntry }) {
                                        Text("+", color = YouTubeAccent, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }

                        currentScreen == "bookmarks" -> {
                            items(bookmarks, key = { it.id }) { bookmark ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = bookmark.label,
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
                            // The resume card is hidden while a search query is typed.
                            if (resumeBook != null && searchText.isBlank()) {
                                item(key = "resume") {
                                    ResumeHeroCard_3IgeMak(resumeBook, accentColor, { onPlayBook(resumeBook) })
                                }
                            }
                            // Play all and Shuffle appear only for music, and only when at least
                            // one track passes the filters.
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
                            // The empty state depends only on the filtered lists, so a search with
                            // no hits or the offline filter also shows it.
                            if (filteredBooks.isEmpty() && filteredPlaylists.isEmpty()) {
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
                            // Playlists show only on "library" and "playlists". Books show on
                            // every tab except "playlists", including "offline", where
                            // filteredBooks has already narrowed them.
                            if (currentScreen == "library" || currentScreen == "playlists") {
                                // Ids are prefixed so that a playlist and a book sharing an id
                                // never collide as keys in the same LazyColumn.
                                items(filteredPlaylists, key = { "playlist_${it.id}" }) { playlist ->
                                    PlaylistRowCard_DIANMbU(
                                        playlist,
                                        accentColor,
                                        playlist.isOfflineAvailable,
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
                            if (currentScreen != "playlists") {
                                items(filteredBooks, key = { "book_${it.id}" }) { book ->
                                    CollectionRowCard_DIANMbU(
                                        book,
                                        accentColor,
                                        book.isOfflineAvailable,
                                        downloadProgress[book.id],
                                        { onPlayBook(book) },
                                        { onDownloadBook(book) },
                                        { onDeleteBookOffline(book) },
                                        { onToggleFinished(book) },
                                        { playlistToAddBook = book },
                                        { onDeleteBook(book) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drawn after the Column in the same Box, so the player sits on top of the list.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            bottomPlayerSlot()
        }
    }

    // null means closed; any number opens the modal and picks its starting tab.
    if (backupModalTab != null) {
        val initialTab = backupModalTab ?: 0
        // Drive counts as authorised when a Drive OAuth account has either an access token or a
        // refresh token. Only accounts in sourceAccounts are checked.
        val hasGoogleDriveAuth = sourceAccounts.any {
            it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                (it.accessToken.isNotBlank() || it.refreshToken.isNotBlank())
        }
        BackupAndHaRiLoginModal(
            initialTab,
            settings.savedHaRiLoginUrl,
            vaultState,
            hasGoogleDriveAuth,
            isUpgradeInstaller,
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
        MultiAccountConnectDialog(
            settings.savedOAuthClientId,
            settings.savedOAuthClientSecret,
            hasGoogleDriveAuth,
            { showMultiAccountConnectDialog = false },
            {
                // Old vault messages are cleared before the backup modal opens on tab 0.
                onClearVaultMessages()
                showMultiAccountConnectDialog = false
                backupModalTab = 0
            },
            {
                // Each connect option closes this dialog first and then hands off.
                showMultiAccountConnectDialog = false
                onPickConfigFile()
            },
            { text ->
                showMultiAccountConnectDialog = false
                onImportCredentialsText(text)
            },
            { clientId, clientSecret ->
                showMultiAccountConnectDialog = false
                // The connect flow passes an empty hint email, while the explorer's re-auth passes
                // the account's.
                onStartOAuthLoopback(clientId, clientSecret, "")
            },
            { link, name, password ->
                showMultiAccountConnectDialog = false
                onConnectSharedLink(link, name, password)
            },
            {
                showMultiAccountConnectDialog = false
                onPickLocalFolderTree()
            },
            { serverUrl, username, password, name ->
                showMultiAccountConnectDialog = false
                onConnectWebDav(serverUrl, username, password, name)
            }
        )
    }

    if (showCreatePlaylistDialog) {
        // remember inside this if: the typed name is dropped when the dialog leaves composition,
        // so every opening starts empty.
        var newPlaylistName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreatePlaylistDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newPlaylistName.isNotBlank()) {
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

    // One dialog serves three kinds of pending item. It stays open while any of them is set.
    if (playlistToAddBook != null || playlistToAddCloudItem != null || playlistToAddYouTube != null) {
        // Unlike filteredPlaylists, this lists every playlist in the category, ignoring
        // offline-only mode and the search text.
        val categoryPlaylists = playlists.filter { it.category == activeCategory }
        // Scoped to this dialog like the one above, so it starts empty on every opening.
        var newPlaylistName by remember { mutableStateOf("") }
        // Adds whichever item is pending to the given playlist, then closes the dialog
        val addPendingTo: (String) -> Unit = { playlistId ->
            playlistToAddBook?.let { onAddBookToPlaylist(it, playlistId) }
            playlistToAddCloudItem?.let { onAddCloudItemToPlaylist(it, playlistId) }
            playlistToAddYouTube?.let { onImportOrPlayYouTube(it.id, true, false, playlistId) }
            playlistToAddBook = null
            playlistToAddCloudItem = null
            playlistToAddYouTube = null
        }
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
        // A delegated var cannot be smart-cast, hence the !!. The local copy keeps the lambdas
        // below bound to this playlist even after the state is cleared.
        val playlist = playlistToEditTracks!!
        // The items are read once and re-read only when playlist or the playlists list changes. A
        // removal appears here only once it produces a new playlists value.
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
                    // No item key, so rows are tracked by position.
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
        CompactSettingsModal(
            settings,
            driveTokenExpiryMs,
            { showCompactSettingsSheet = false },
            onUpdateSettings,
            onClearOfflineCache
        )
    }

    if (showUpgradeCenterSheet) {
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
