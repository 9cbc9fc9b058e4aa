/*
 * Renders the main content inside the scaffold: a full-size Box that draws HaRiPlaySingleScreen
 * and, on top of it, NowPlayingFullSheet while the sheet flag is set and media is loaded. Data
 * moves one way. State values are read during invoke and passed down as plain values. User actions
 * come back as lambdas that call activity.viewModel, write showNowPlayingSheet or start an
 * activity result launcher. The same showNowPlayingSheet state is handed to MainPlayerBar through
 * bottomPlayerSlot, so the bar, the screen's play actions and the sheet's dismiss all flip one
 * flag. This class only writes the two pending password states and never reads them.
 */
package com.syrolin.audiobooks

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.model.YouTubeSearchItem
import com.syrolin.audiobooks.player.ActivePlayerUiState
import com.syrolin.audiobooks.player.CloudExplorerState
import com.syrolin.audiobooks.player.UpgradeUiState
import com.syrolin.audiobooks.player.VaultSyncUiState
import com.syrolin.audiobooks.ui.screens.HaRiPlaySingleScreen
import com.syrolin.audiobooks.ui.screens.NowPlayingFullSheet

/**
 * Implements the composable content lambda type, so an instance can be passed wherever content
 * taking PaddingValues is expected. It holds State objects rather than plain values, so every
 * .value read inside invoke subscribes this composition to that state. pendingMasterPwd and
 * pendingBackupPwd are mutable because a picker launch carries only MIME types or a file name. The
 * password typed alongside it is parked there before launching.
 */
class MainScaffoldContent(
    private val activity: MainActivity,
    private val pickDriveAudioLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pickConfigFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pickFolderTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val activeCategory: State<MediaCategory>,
    private val pickVaultFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val openBackupFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val createBackupFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val accounts: State<List<CloudAccount>>,
    private val books: State<List<Audiobook>>,
    private val playlists: State<List<MediaPlaylist>>,
    private val bookmarks: State<List<Bookmark>>,
    private val settings: State<AppSettings>,
    private val sleepTimer: State<SleepTimerState>,
    private val explorer: State<CloudExplorerState>,
    private val ytSearchResults: State<List<YouTubeSearchItem>>,
    private val ytIsLoading: State<Boolean>,
    private val ytStatusMessage: State<String>,
    private val vaultState: State<VaultSyncUiState>,
    private val vaultQuickAuthHelpers: State<Map<String, HaRiVaultAccount>>,
    private val upgradeState: State<UpgradeUiState>,
    private val downloadProgress: State<Map<String, Float>>,
    private val oauthInProgress: State<Boolean>,
    private val showNowPlayingSheet: MutableState<Boolean>,
    private val pendingMasterPwd: MutableState<String>,
    private val pendingBackupPwd: MutableState<String>,
    private val playerState: State<ActivePlayerUiState>
) : @Composable (PaddingValues) -> Unit {
    // Reads every State during composition, so a change to any of them recomposes the whole screen
    // and the sheet.
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Only the top inset is applied. Bottom, start and end padding from innerPadding are
        // ignored, so content can extend under a bottom bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Cached against vaultState.value only. The flag is recomputed when the vault state
            // changes by equality, not on every recomposition. A change in pending-backup status
            // that leaves vaultState equal keeps the previous result.
            val hasPendingEncryptedBackup =
                remember(vaultState.value) { activity.viewModel.hasPendingEncryptedBackup() }
            // totalOfflineBytes walks the offline folder during composition, so it is keyed to
            // avoid reading it on every recomposition. It re-runs whenever books, playlists or the
            // progress map change. During a download, each progress update in downloadProgress
            // triggers a new total.
            val totalOfflineSize =
                remember(
                    books.value,
                    playlists.value,
                    downloadProgress.value
                ) { activity.viewModel.offlineManager.totalOfflineBytes }
            // Five play actions set showNowPlayingSheet right after calling the view model: import
            // single cloud file, play book, play playlist, play all music and jump to bookmark.
            // Those calls only launch coroutines, so the flag is true before playback starts, and
            // the sheet waits for hasMedia. onConnectSharedLink reads activeCategory.value when it
            // is clicked, not during composition. onExportAppBackupToFile suggests the .enc name
            // for a non-blank password and .json otherwise; a blank or spaces-only password gives
            // the .json name. getPlaylistItems and onRemovePlaylistItem call activity.viewModel.db
            // directly, not a view-model method.
            HaRiPlaySingleScreen(
                activeCategory = activeCategory.value,
                accounts = accounts.value,
                books = books.value,
                playlists = playlists.value,
                bookmarks = bookmarks.value,
                settings = settings.value,
                sleepTimer = sleepTimer.value,
                explorer = explorer.value,
                ytSearchResults = ytSearchResults.value,
                isYtLoading = ytIsLoading.value,
                ytError = ytStatusMessage.value,
                vaultState = vaultState.value,
                vaultQuickAuthHelpers = vaultQuickAuthHelpers.value,
                upgradeState = upgradeState.value,
                hasPendingEncryptedBackup = hasPendingEncryptedBackup,
                downloadProgress = downloadProgress.value,
                oauthLoopbackInProgress = oauthInProgress.value,
                totalOfflineSizeBytes = totalOfflineSize,
                onToggleCategory = { cat -> activity.viewModel.setActiveCategory(cat) },
                onToggleOfflineMode = { offlineOnly -> activity.viewModel.updateSettings { it.copy(offlineOnlyMode = offlineOnly) } },
                onPickFromAndroidGDriveApp = {
                    pickDriveAudioLauncher.launch(
                        arrayOf(
                            "audio/*",
                            "application/octet-stream"
                        )
                    )
                },
                onPickConfigFile = { pickConfigFileLauncher.launch(arrayOf("*/*")) },
                onPickLocalFolderTree = { pickFolderTreeLauncher.launch(null) },
                onImportCredentialsText = { content ->
                    activity.viewModel.importCredentialsConfig(
                        content
                    )
                },
                onStartOAuthLoopback = { clientId, clientSecret, loginHint ->
                    activity.viewModel.startGoogleLoopbackLogin(
                        clientId,
                        clientSecret,
                        loginHint
                    )
                },
                onConnectSharedLink = { link, apiKey, title ->
                    activity.viewModel.connectSharedDriveLink(
                        link,
                        apiKey,
                        title,
                        activeCategory.value
                    )
                },
                onConnectWebDav = { name, url, user, password ->
                    activity.viewModel.connectWebDavAccount(
                        name,
                        url,
                        user,
                        password
                    )
                },
                onSelectAccountMode = { accountId, mode ->
                    activity.viewModel.selectAccountAndBrowse(
                        accountId,
                        mode
                    )
                },
                onCloseExplorer = { activity.viewModel.closeExplorer() },
                onRemoveAccount = { aId -> activity.viewModel.removeAccount(aId) },
                onOpenSubfolder = { folderId, folderName ->
                    activity.viewModel.openExplorerSubfolder(
                        folderId,
                        folderName
                    )
                },
                onBreadcrumbClick = { idx -> activity.viewModel.navigateBreadcrumbTo(idx) },
                onSearchCloud = { q -> activity.viewModel.searchInCloud(q) },
                onRefreshExplorer = { activity.viewModel.refreshExplorer() },
                onImportExplorerFolder = { cat, sub ->
                    activity.viewModel.importCurrentExplorerFolder(
                        cat,
                        sub
                    )
                },
                onImportSingleCloudFile = { item, cat ->
                    activity.viewModel.importAndPlaySingleCloudFile(
                        item,
                        cat
                    ); showNowPlayingSheet.value = true
                },
                onAddCloudItemToPlaylist = { item, plId ->
                    activity.viewModel.addCloudItemToPlaylist(
                        item,
                        plId
                    )
                },
                onSearchYouTube = { q -> activity.viewModel.searchYouTube(q) },
                onImportOrPlayYouTube = { url, playlistOnly, autoPlay, playlistId ->
                    activity.viewModel.importOrPlayYouTube(
                        url,
                        playlistOnly,
                        autoPlay,
                        playlistId
                    ) {
                        // Unlike the other play actions, the sheet opens only when
                        // importOrPlayYouTube invokes this callback. If it never calls it, the
                        // sheet stays closed.
                        showNowPlayingSheet.value = true
                    }
                },
                onPullVaultFromServer = { serverUrl, dashPwd, masterPwd ->
                    activity.viewModel.pullVaultFromServer(
                        serverUrl,
                        dashPwd,
                        masterPwd
                    )
                },
                onPullVaultFromDrive = { masterPwd ->
                    activity.viewModel.pullVaultFromConnectedDrive(
                        masterPwd
                    )
                },
                onPickVaultFile = { masterPwd ->
                    pendingMasterPwd.value = masterPwd
                    pickVaultFileLauncher.launch(arrayOf("*/*"))
                },
                onUnlockPendingVault = { masterPwd ->
                    activity.viewModel.unlockPendingVaultBundle(
                        masterPwd
                    )
                },
                onImportSelectedVaultAccounts = { selected, onDone ->
                    activity.viewModel.importSelectedVaultAccounts(
                        selected,
                        onDone
                    )
                },
                onPullAppBackupFromDrive = { backupPwd ->
                    activity.viewModel.pullAppBackupFromConnectedDrive(
                        backupPwd
                    )
                },
                onPickBackupFileToRestore = { backupPwd ->
                    pendingBackupPwd.value = backupPwd
                    openBackupFileLauncher.launch(arrayOf("*/*"))
                },
                onUnlockPendingBackup = { backupPwd -> activity.viewModel.unlockPendingBackup(backupPwd) },
                onExportAppBackupToFile = { backupPwd ->
                    pendingBackupPwd.value = backupPwd
                    createBackupFileLauncher.launch(if (backupPwd.isNotBlank()) "hariplay_backup.enc" else "hariplay_backup.json")
                },
                onPushCloudflareBackup = { backupPwd ->
                    activity.viewModel.pushAppBackupToCloudflare(
                        backupPwd
                    )
                },
                onPullCloudflareBackup = { backupPwd ->
                    activity.viewModel.pullAppBackupFromCloudflare(
                        backupPwd
                    )
                },
                onCheckCloudflareUpdate = { apply ->
                    activity.viewModel.checkCloudflareUpdate(
                        apply
                    )
                },
                onRefreshUpgradeInfo = { activity.viewModel.refreshUpgradeInfo(false) },
                onPullAndInstallUpgrade = { activity.viewModel.pullAndInstallUpgradeApk() },
                onInstallReadyUpgradeApk = { activity.viewModel.triggerInstallReadyApk() },
                onOpenBrowserUpgradeApk = { activity.viewModel.openBrowserDownloadApk() },
                onClearVaultMessages = { activity.viewModel.clearVaultMessages() },
                onCopySecretAutoClear = { label, text ->
                    activity.viewModel.copySecretWithAutoClear(
                        label,
                        text
                    )
                },
                onPlayBook = { book ->
                    activity.viewModel.playBook(book, autoPlay = true); showNowPlayingSheet.value = true
                },
                onPlayPlaylist = { pl, shuffle ->
                    activity.viewModel.playPlaylist(
                        pl,
                        shuffle = shuffle,
                        autoPlay = true
                    ); showNowPlayingSheet.value = true
                },
                onPlayAllMusic = { shuffle ->
                    activity.viewModel.playAllMusicLibrary(
                        shuffle
                    ); showNowPlayingSheet.value = true
                },
                onCreatePlaylist = { name, cat ->
                    activity.viewModel.createPlaylist(
                        name,
                        cat
                    )
                },
                onAddBookToPlaylist = { book, pl ->
                    activity.viewModel.addBookOrAlbumToPlaylist(
                        book,
                        pl
                    )
                },
                onDeletePlaylist = { pl -> activity.viewModel.deletePlaylist(pl) },
                onDownloadBook = { book -> activity.viewModel.offlineManager.downloadBook(book) },
                onDeleteBookOffline = { book -> activity.viewModel.offlineManager.deleteOfflineCopy(book.id) },
                onDownloadPlaylist = { pl ->
                    activity.viewModel.offlineManager.downloadPlaylist(
                        pl
                    )
                },
                onDeletePlaylistOffline = { pl ->
                    activity.viewModel.offlineManager.deletePlaylistOfflineCopy(
                        pl.id
                    )
                },
                onToggleFinished = { book -> activity.viewModel.toggleBookFinished(book) },
                onDeleteBook = { book -> activity.viewModel.deleteBook(book) },
                onJumpBookmark = { bm -> activity.viewModel.jumpToBookmark(bm); showNowPlayingSheet.value = true },
                onDeleteBookmark = { id -> activity.viewModel.deleteBookmark(id) },
                onSetSleepMinutes = { m -> activity.viewModel.startSleepTimerMinutes(m) },
                onSetSleepEndOfTrack = { activity.viewModel.startSleepTimerEndOfTrack() },
                onCancelSleepTimer = { activity.viewModel.cancelSleepTimer() },
                onUpdateSettings = { s -> activity.viewModel.updateSettings(s) },
                onClearOfflineCache = {
                    activity.viewModel.offlineManager.clearAllOfflineCache()
                    activity.viewModel.emitMessage("Đã xóa bộ nhớ đệm Offline.")
                },
                getPlaylistItems = { plId -> activity.viewModel.db.getPlaylistItems(plId) },
                onRemovePlaylistItem = { plId, itemId ->
                    activity.viewModel.db.removePlaylistItem(
                        plId,
                        itemId
                    )
                },
                bottomPlayerSlot = {
                    MainPlayerBar(
                        playerState.value,
                        settings.value,
                        activity,
                        showNowPlayingSheet
                    )
                }
            )

            // Both conditions are required. The flag can be true before any media is loaded, and
            // the sheet then appears as soon as hasMedia turns true. Because it is drawn after
            // HaRiPlaySingleScreen in the same Box, it sits on top of it.
            if (showNowPlayingSheet.value && playerState.value.hasMedia) {
                // Read once so the same id keys the remember below and drives the filter.
                val sourceId = playerState.value.sourceId
                // Keeps only bookmarks whose bookId equals the current source. With bookmarks for
                // books "a" and "b" and sourceId "a", only the "a" entries reach the sheet. An
                // unmatched sourceId yields an empty list. The list is rebuilt only when the
                // bookmark list or the source changes.
                val activeBookmarks =
                    remember(bookmarks.value, sourceId) { bookmarks.value.filter { it.bookId == sourceId } }

                // onDismiss only clears the flag; playback state is untouched. The sheet's
                // onJumpBookmark does not set showNowPlayingSheet, since the sheet is already
                // showing, unlike the main screen's version.
                NowPlayingFullSheet(
                    state = playerState.value,
                    settings = settings.value,
                    sleepTimer = sleepTimer.value,
                    itemBookmarks = activeBookmarks,
                    onDismiss = { showNowPlayingSheet.value = false },
                    onTogglePlay = { activity.viewModel.togglePlayPause() },
                    onSeekToMs = { pos -> activity.viewModel.seekToPositionMs(pos) },
                    onSeekDeltaSeconds = { sec -> activity.viewModel.seekBySeconds(sec) },
                    onPrevTrack = { activity.viewModel.previousTrack() },
                    onNextTrack = { activity.viewModel.nextTrack() },
                    onSelectQueueTrack = { idx -> activity.viewModel.jumpToTrack(idx) },
                    onToggleShuffle = { activity.viewModel.toggleShuffle() },
                    onCycleRepeat = { activity.viewModel.cycleRepeatMode() },
                    onChangeSpeed = { sp -> activity.viewModel.setPlaybackSpeed(sp) },
                    onUpdateSettings = { s -> activity.viewModel.updateSettings(s) },
                    onSetSleepMinutes = { m -> activity.viewModel.startSleepTimerMinutes(m) },
                    onSetSleepEndOfTrack = { activity.viewModel.startSleepTimerEndOfTrack() },
                    onCancelSleepTimer = { activity.viewModel.cancelSleepTimer() },
                    onAddBookmark = { label -> activity.viewModel.addBookmarkForActiveItem(label) },
                    onJumpBookmark = { bm -> activity.viewModel.jumpToBookmark(bm) }
                )
            }
        }
    }
}
