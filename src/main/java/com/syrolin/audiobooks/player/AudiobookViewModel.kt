/*
 * Holds all screen state as StateFlows and turns UI actions into database writes, network work and
 * MediaController commands. The library lists and settings are the database's own flows, so writes
 * through db appear without extra plumbing. Transient state (player, explorer, YouTube, vault,
 * upgrade) lives in MutableStateFlows written here and, for the internal ones, by other code in
 * the module. The controller connects asynchronously in init: direct controls return early while
 * it is null, but the play paths suspend in controller() until it is ready. Vault and backup work
 * follows one pattern: startVaultWork on the caller thread, the work on Dispatchers.IO, then a
 * success update or failVaultWork.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.syrolin.audiobooks.cloud.GoogleDriveClient
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.HaRiVaultClient
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto
import com.syrolin.audiobooks.cloud.LocalAndSafImporter
import com.syrolin.audiobooks.cloud.OfflineDownloadManager
import com.syrolin.audiobooks.cloud.VaultBundlePayload
import com.syrolin.audiobooks.cloud.WebDavClient
import com.syrolin.audiobooks.cloud.YouTubeAudioExtractor
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.model.YouTubeSearchItem
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's one view model: library, sources, YouTube, vault/backup and upgrade state for the main
 * screen, and the MediaController that drives [AudiobookPlaybackService].
 */
class AudiobookViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One database instance is shared by every client below. The library and settings flows
     * further down are read straight from it.
     */
    val db: AudiobookDatabase = AudiobookDatabase.getInstance(application)
    /**
     * Property initializers run in declaration order. driveClient must stay above webDavClient,
     * vaultClient, offlineManager and youTubeExtractor, which all use it or its httpClient.
     */
    val driveClient = GoogleDriveClient(db)
    /**
     * Reuses the Drive client's OkHttp client rather than building its own.
     */
    val webDavClient = WebDavClient(db, driveClient.httpClient)
    val vaultClient = HaRiVaultClient(driveClient)
    /**
     * Its downloadProgress flow is exposed below as downloadProgress.
     */
    val offlineManager = OfflineDownloadManager(application, db, driveClient)
    private val localImporter = LocalAndSafImporter(application, db)
    /**
     * Lazy, so the extractor is built on the first YouTube search or import, not when the view
     * model is created.
     */
    private val youTubeExtractor by lazy { YouTubeAudioExtractor(driveClient.httpClient) }

    /**
     * In memory only, so every new view model starts on AUDIOBOOK whatever was chosen before.
     */
    private val _activeCategory = MutableStateFlow(MediaCategory.AUDIOBOOK)
    val activeCategory: StateFlow<MediaCategory> = _activeCategory.asStateFlow()
    /**
     * These are the database's flows passed through unchanged. Nothing here writes them; changes
     * come from db.* calls.
     */
    val accounts: StateFlow<List<CloudAccount>> = db.accounts
    val books: StateFlow<List<Audiobook>> = db.books
    val playlists: StateFlow<List<MediaPlaylist>> = db.playlists
    val bookmarks: StateFlow<List<Bookmark>> = db.bookmarks
    val settings: StateFlow<AppSettings> = db.settings

    /**
     * Internal rather than private, so other code in the module, which receives this view model,
     * can write player state too.
     */
    internal val _playerState = MutableStateFlow(ActivePlayerUiState())
    val playerState: StateFlow<ActivePlayerUiState> = _playerState.asStateFlow()
    /**
     * Starts inactive. The three sleep-timer methods below replace it whole rather than copying
     * it.
     */
    internal val _sleepTimer = MutableStateFlow(SleepTimerState())
    val sleepTimer: StateFlow<SleepTimerState> = _sleepTimer.asStateFlow()
    /**
     * The default CloudExplorerState means no explorer is open; closeExplorer resets to it.
     */
    internal val _explorer = MutableStateFlow(CloudExplorerState())
    val explorer: StateFlow<CloudExplorerState> = _explorer.asStateFlow()

    /**
     * Replaced only after a successful search, so a failed search leaves the previous results
     * showing.
     */
    private val _ytSearchResults = MutableStateFlow<List<YouTubeSearchItem>>(emptyList())
    val ytSearchResults: StateFlow<List<YouTubeSearchItem>> = _ytSearchResults.asStateFlow()
    /**
     * Set to true when a search or YouTube import starts, and cleared in their finally blocks.
     */
    private val _ytIsLoading = MutableStateFlow(false)
    val ytIsLoading: StateFlow<Boolean> = _ytIsLoading.asStateFlow()
    /**
     * Empty means no message. It holds either a no-results note or an error text.
     */
    private val _ytStatusMessage = MutableStateFlow("")
    val ytStatusMessage: StateFlow<String> = _ytStatusMessage.asStateFlow()

    /**
     * Shared by vault pulls, backup restore and export, and the update check, so all of them drive
     * one loading flag and one message pair.
     */
    private val _vaultState = MutableStateFlow(VaultSyncUiState())
    val vaultState: StateFlow<VaultSyncUiState> = _vaultState.asStateFlow()
    /** Keyed by e-mail lowercased with Locale.ROOT, as the explorer looks them up. */
    private val _vaultQuickAuthHelpers = MutableStateFlow<Map<String, HaRiVaultAccount>>(emptyMap())
    /**
     * Entries are only added or replaced by importSelectedVaultAccounts. Nothing here removes
     * them.
     */
    val vaultQuickAuthHelpers: StateFlow<Map<String, HaRiVaultAccount>> = _vaultQuickAuthHelpers.asStateFlow()
    /**
     * Internal so other code in the module can fill in version info and download progress.
     */
    internal val _upgradeState = MutableStateFlow(UpgradeUiState())
    val upgradeState: StateFlow<UpgradeUiState> = _upgradeState.asStateFlow()
    /**
     * Comes straight from offlineManager. It maps some key to a progress fraction.
     */
    val downloadProgress: StateFlow<Map<String, Float>> = offlineManager.downloadProgress
    /**
     * True from the moment a Google login is started until its coroutine finishes, whether it
     * succeeds or fails.
     */
    private val _oauthLoopbackInProgress = MutableStateFlow(false)
    val oauthLoopbackInProgress: StateFlow<Boolean> = _oauthLoopbackInProgress.asStateFlow()

    /**
     * There is no replay, so a message emitted while nobody collects is lost. The buffer of 16
     * lets tryEmit succeed while a collector is slow. When the buffer is full, tryEmit returns
     * false and the message is dropped.
     */
    private val _toastMessage = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastMessage: SharedFlow<String> = _toastMessage.asSharedFlow()

    /**
     * Non-null means backup bytes are waiting for a password. hasPendingEncryptedBackup reports
     * this. applyBackupBytes clears it only after a successful import, so a wrong password leaves
     * it for another unlockPendingBackup try.
     */
    var pendingBackupBytes: ByteArray? = null
    /**
     * The source label shown when the pending backup is unlocked later.
     */
    var pendingBackupLabel: String = ""
    /**
     * Set by acceptVaultBundle. Read by unlockPendingVaultBundle and by the vault branch of
     * applyBackupBytes, for its hint and count.
     */
    var pendingVaultBundle: VaultBundlePayload? = null

    /**
     * Null until the async connection in init succeeds, and null again after onCleared. The public
     * setter is private.
     */
    var mediaController: MediaController? = null
        private set
    /**
     * Kept so onCleared can release the controller through MediaController.releaseFuture.
     */
    private val controllerFuture: ListenableFuture<MediaController>
    /**
     * Lets suspend callers wait for the controller instead of returning early the way the direct
     * controls do.
     */
    private val controllerReady = CompletableDeferred<MediaController>()
    /**
     * At most one ticker runs. syncPlayerState starts a ticker only when none is active.
     */
    private var positionTicker: Job? = null
    /**
     * The running minutes countdown. The end-of-track mode sets no job.
     */
    private var sleepJob: Job? = null
    private var clipboardClearJob: Job? = null
    /**
     * Held so its server socket can be closed when a new login starts or the view model is
     * cleared.
     */
    private var loopbackSession: GoogleDriveClient.LoopbackSession? = null
    /**
     * Serialises settings updates, so each read, transform and save finishes before the next
     * begins.
     */
    private val settingsMutex = Mutex()

    init {
        // The token names AudiobookPlaybackService, so the controller connects to that session.
        val token = SessionToken(application, ComponentName(application, AudiobookPlaybackService::class.java))
        controllerFuture = MediaController.Builder(application, token).buildAsync()
        // The listener runs on the main executor, so the controller field and the state writes
        // happen on the main thread.
        controllerFuture.addListener({
            // If the connection failed, get() throws. runCatching turns that into null, and the
            // listener returns without setting anything.
            val controller = runCatching { controllerFuture.get() }.getOrNull() ?: return@addListener
            mediaController = controller
            // The listener is registered before the queue is adopted, so no player event after
            // this point is missed.
            controller.addListener(MediaControllerListener(this, controller))
            // Runs before controllerReady completes. A startQueue waiting in controller()
            // therefore writes its new state after the adopted one and is not overwritten.
            adoptControllerQueue(controller)
            syncPlayerState()
            // Completed last, so suspended play requests resume only once the state above is in
            // place.
            controllerReady.complete(controller)
        }, ContextCompat.getMainExecutor(application))
    }

    override fun onCleared() {
        // Cancelling these jobs stops the countdown and the position polling.
        sleepJob?.cancel()
        positionTicker?.cancel()
        // runCatching swallows any error from closing an already closed or broken socket.
        loopbackSession?.serverSocket?.runCatching { close() }
        // Releases the controller if it connected, or cancels the pending connection.
        MediaController.releaseFuture(controllerFuture)
        mediaController = null
        super.onCleared()
    }

    // ─── Messages and settings ──────────────────────────────────────────────

    fun emitMessage(message: String) {
        // tryEmit never suspends, so this is safe to call from any thread or coroutine. Its false
        // result on a full buffer is ignored.
        _toastMessage.tryEmit(message)
    }

    /**
     * Callers pass a transform, not a value. For example, it.copy(offlineOnlyMode = true) keeps
     * every other field from the settings current at save time.
     */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch(Dispatchers.IO) {
            // The current settings are read inside the lock, so two quick updates are applied in
            // order instead of both starting from the same old value.
            settingsMutex.withLock { db.saveSettings(transform(db.settings.value)) }
        }
    }

    /**
     * Only changes the in-memory category. Nothing is persisted.
     */
    fun setActiveCategory(category: MediaCategory) {
        _activeCategory.value = category
    }

    // ─── Player state from the controller ───────────────────────────────────

    /** Copies the controller's live values into [playerState]; runs a position ticker while playing. */
    internal fun syncPlayerState() {
        // Does nothing before the controller connects or after onCleared.
        val c = mediaController ?: return
        // copy keeps the title, queue and source fields; only live playback values are refreshed.
        _playerState.update {
            // An unknown or non-positive duration becomes 0. A negative index or position is
            // raised to 0. An earlier error message stays while paused and is cleared once
            // playback runs.
            it.copy(
                currentTrackIndex = c.currentMediaItemIndex.coerceAtLeast(0),
                isPlaying = c.isPlaying,
                isBuffering = c.playbackState == Player.STATE_BUFFERING,
                currentPositionMs = c.currentPosition.coerceAtLeast(0L),
                currentDurationMs = c.duration.takeIf { d -> d > 0 && d != C.TIME_UNSET } ?: 0L,
                playbackSpeed = c.playbackParameters.speed,
                shuffleEnabled = c.shuffleModeEnabled,
                repeatMode = c.repeatMode,
                errorMessage = if (c.isPlaying) null else it.errorMessage
            )
        }
        // Inside the ticker's own call, positionTicker is that ticker and still active, so no
        // second ticker is launched.
        if (c.isPlaying && positionTicker?.isActive != true) {
            positionTicker = viewModelScope.launch {
                // The loop ends by itself when playback stops or the coroutine is cancelled. It
                // does a final sync after the last delay.
                while (isActive && mediaController?.isPlaying == true) {
                    // The displayed position refreshes every 500 ms while playing.
                    delay(500)
                    syncPlayerState()
                }
            }
        }
    }

    /** When the service already holds a queue (the activity came back), the state is rebuilt from it. */
    private fun adoptControllerQueue(c: MediaController) {
        // Skips when the service has no queue, or when the UI already shows media, so a live state
        // is never replaced.
        if (c.mediaItemCount == 0 || _playerState.value.hasMedia) return
        // Without a current item nothing is rebuilt, and the state stays empty.
        val current = c.currentMediaItem?.mediaMetadata ?: return
        val extras = current.extras
        // Reads back what buildMediaItem wrote: book_id as sourceId, album title as title and
        // artist as subtitle. A missing or unknown media_category falls back to AUDIOBOOK because
        // valueOf throws. The queue keeps only titles; the playback fields come from the
        // syncPlayerState call that follows.
        _playerState.value = ActivePlayerUiState(
            sourceId = extras?.getString("book_id").orEmpty(),
            title = current.albumTitle?.toString().orEmpty(),
            subtitle = current.artist?.toString().orEmpty(),
            coverUrl = current.artworkUri?.toString().orEmpty(),
            category = runCatching { MediaCategory.valueOf(extras?.getString("media_category").orEmpty()) }
                .getOrDefault(MediaCategory.AUDIOBOOK),
            queue = (0 until c.mediaItemCount).map { i ->
                QueueDisplayTrack(i, c.getMediaItemAt(i).mediaMetadata.title?.toString().orEmpty())
            }
        )
    }

    /**
     * Returns at once when connected. Otherwise it suspends until the init listener completes
     * controllerReady.
     */
    private suspend fun controller(): MediaController = mediaController ?: controllerReady.await()

    // ─── Playback ───────────────────────────────────────────────────────────

    /**
     * One queue item. A downloaded file plays from disk; otherwise the item keeps the app's own URI
     * (gdrive://, webdav://, yt://, content://) that the service resolves. A chapter of a single file
     * plays only its start/end window.
     */
    private fun buildMediaItem(
        mediaId: String,
        title: String,
        artist: String,
        album: String,
        coverUrl: String,
        localFilePath: String,
        remoteUri: String,
        startOffsetMs: Long,
        endOffsetMs: Long,
        sourceId: String,
        category: MediaCategory
    ): MediaItem {
        // A downloaded file plays from disk only while it still exists. If it was deleted, the
        // remote URI is used instead.
        val uri = if (localFilePath.isNotBlank() && File(localFilePath).exists()) {
            Uri.fromFile(File(localFilePath))
        } else {
            Uri.parse(remoteUri)
        }
        // book_id and media_category are what adoptControllerQueue reads back when the activity
        // returns.
        val extras = Bundle().apply {
            putString("book_id", sourceId)
            putString("media_category", category.name)
        }
        // A blank cover URL gives null artwork instead of an empty URI.
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(album)
            .setArtworkUri(coverUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .setExtras(extras)
            .build()
        // The track id becomes the media id, so each queue item can be matched back to its stored
        // track.
        val builder = MediaItem.Builder().setMediaId(mediaId).setUri(uri).setMediaMetadata(metadata)
        // Clipping is applied only when an offset is set. Start 60000, end 0 plays from 60 s to
        // the end. Start 0, end 90000 plays the first 90 s. Start 120000, end 60000 has end not
        // after start, so it plays to the end of the source.
        if (startOffsetMs > 0L || endOffsetMs > 0L) {
            builder.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startOffsetMs.coerceAtLeast(0L))
                    .setEndPositionMs(if (endOffsetMs > startOffsetMs) endOffsetMs else C.TIME_END_OF_SOURCE)
                    .build()
            )
        }
        return builder.build()
    }

    /**
     * Returns false when the queue is empty, so callers such as importOrPlayYouTube know nothing
     * started.
     */
    private suspend fun startQueue(
        base: ActivePlayerUiState,
        items: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
        shuffle: Boolean,
        autoPlay: Boolean
    ): Boolean {
        // This check must come before the index clamp, because coerceIn(0, -1) throws on an empty
        // list.
        if (items.isEmpty()) {
            emitMessage("\"${base.title}\" chưa có bài nào để phát.")
            return false
        }
        // Suspends here until the controller is connected.
        val c = controller()
        // With five items, startIndex 7 becomes 4 and -1 becomes 0.
        val index = startIndex.coerceIn(0, items.lastIndex)
        val position = startPositionMs.coerceAtLeast(0L)
        // The state is published before the controller works, so the title and queue show at once.
        // isBuffering stays true until the next sync, and the repeat mode carries over from the
        // controller.
        _playerState.value = base.copy(
            currentTrackIndex = index,
            currentPositionMs = position,
            isPlaying = autoPlay,
            isBuffering = true,
            shuffleEnabled = shuffle,
            repeatMode = c.repeatMode
        )
        // Shuffle is set before the items, so the new queue is built in shuffle mode from the
        // start.
        c.shuffleModeEnabled = shuffle
        c.setMediaItems(items, index, position)
        // base.playbackSpeed is the saved speed for books and playlists and the state default for
        // the all-music queue.
        c.setPlaybackSpeed(base.playbackSpeed)
        c.prepare()
        // playWhenReady after prepare starts playback automatically only when autoPlay is true.
        c.playWhenReady = autoPlay
        return true
    }

    /** Plays the book's tracks from its saved track, position and speed (or from the given start). */
    internal suspend fun startBook(book: Audiobook, autoPlay: Boolean, startIndex: Int? = null, startPositionMs: Long? = null): Boolean {
        // Re-reads the book so newer saved progress and speed win over the caller's copy. If the
        // book is not stored, the passed object is used. Tracks always come from the database.
        val (saved, tracks) = withContext(Dispatchers.IO) { (db.getBook(book.id) ?: book) to db.getTracksForBook(book.id) }
        // Each track is credited to the book's author, with the book title as album and the book
        // id as source.
        val items = tracks.map { t ->
            buildMediaItem(
                t.id, t.title, saved.author, saved.title, saved.coverUrl, t.localFilePath, t.remoteUriOrFileId,
                t.startOffsetMs, t.endOffsetMs, saved.id, saved.category
            )
        }
        // A book counts as offline when downloaded or when it comes from a local folder.
        val base = ActivePlayerUiState(
            sourceId = saved.id,
            title = saved.title,
            subtitle = saved.author,
            coverUrl = saved.coverUrl,
            category = saved.category,
            isOfflinePlaying = saved.isOfflineAvailable || saved.provider == CloudProviderType.LOCAL_FOLDER,
            queue = tracks.mapIndexed { i, t -> QueueDisplayTrack(i, t.title, durationMs = t.durationMs) },
            playbackSpeed = saved.playbackSpeed
        )
        // A finished book starts again from its beginning.
        val fromStart = saved.isFinished && startIndex == null
        // An explicit start, as from a bookmark, beats the saved one. A finished book with no
        // start given plays from track 0 at 0 ms. An unfinished book resumes at its saved track
        // and position. Books never start shuffled.
        return startQueue(
            base,
            items,
            startIndex ?: if (fromStart) 0 else saved.currentTrackIndex,
            startPositionMs ?: if (fromStart) 0L else saved.currentPositionMs,
            false,
            autoPlay
        )
    }

    /** Progress is saved by the service under the playlist's own pl_ id. */
    internal suspend fun startPlaylist(
        playlist: MediaPlaylist,
        shuffle: Boolean,
        autoPlay: Boolean,
        startIndex: Int? = null,
        startPositionMs: Long? = null
    ) {
        // Re-reads the playlist so its saved position and speed are current. The deleted or
        // unknown case falls back to the argument.
        val (saved, tracks) = withContext(Dispatchers.IO) {
            (db.getPlaylist(playlist.id) ?: playlist) to db.getPlaylistItems(playlist.id)
        }
        // Resumes only when the category's resume setting allows it, and never when shuffling.
        val resume = db.shouldResumeCategory(saved.category) && !shuffle
        // Playlist items carry no cover, use the playlist name as album, and its id as source.
        val items = tracks.map { t ->
            buildMediaItem(
                t.id, t.title, t.artistOrSource, saved.name, "", t.localFilePath, t.remoteUri,
                t.startOffsetMs, t.endOffsetMs, saved.id, saved.category
            )
        }
        // The offline flag comes only from the playlist's own isOfflineAvailable.
        val base = ActivePlayerUiState(
            sourceId = saved.id,
            title = saved.name,
            subtitle = "Playlist · ${tracks.size}",
            category = saved.category,
            isOfflinePlaying = saved.isOfflineAvailable,
            queue = tracks.mapIndexed { i, t -> QueueDisplayTrack(i, t.title, t.artistOrSource, t.durationMs) },
            playbackSpeed = saved.playbackSpeed
        )
        // The Boolean result is ignored. An empty playlist only produces the no-tracks message.
        startQueue(
            base,
            items,
            startIndex ?: when {
                // indices.random() throws on an empty range, so an empty playlist falls through to
                // resume or 0 and startQueue reports it empty.
                shuffle && tracks.isNotEmpty() -> tracks.indices.random()
                resume -> saved.currentTrackIndex
                else -> 0
            },
            startPositionMs ?: if (resume) saved.currentPositionMs else 0L,
            shuffle,
            autoPlay
        )
    }

    /**
     * Launched without waiting, so the caller returns before the controller is even connected.
     */
    fun playBook(book: Audiobook, autoPlay: Boolean = true) {
        viewModelScope.launch { startBook(book, autoPlay) }
    }

    fun playPlaylist(playlist: MediaPlaylist, shuffle: Boolean, autoPlay: Boolean) {
        viewModelScope.launch { startPlaylist(playlist, shuffle, autoPlay) }
    }

    /** Every music track of the library (offline ones only in offline mode) as one queue. */
    fun playAllMusicLibrary(shuffle: Boolean) {
        viewModelScope.launch {
            // Read once, before the track loading starts.
            val offlineOnly = db.settings.value.offlineOnlyMode
            // On IO because getTracksForBook is called once per music book.
            val entries = withContext(Dispatchers.IO) {
                db.books.value
                    .filter {
                        // In offline-only mode, only downloaded or local-folder music is kept.
                        // Otherwise every music book is included.
                        it.category == MediaCategory.MUSIC &&
                            (!offlineOnly || it.isOfflineAvailable || it.provider == CloudProviderType.LOCAL_FOLDER)
                    }
                    .flatMap { b -> db.getTracksForBook(b.id).map { b to it } }
            }
            // Every item is tagged ALL_MUSIC_ID as source, but each keeps its own book's author
            // and title.
            val items = entries.map { (b, t) ->
                buildMediaItem(
                    t.id, t.title, b.author, b.title, b.coverUrl, t.localFilePath, t.remoteUriOrFileId,
                    t.startOffsetMs, t.endOffsetMs, ALL_MUSIC_ID, MediaCategory.MUSIC
                )
            }
            // No speed or offline flag is set, so the state defaults apply.
            val base = ActivePlayerUiState(
                sourceId = ALL_MUSIC_ID,
                title = "Tất cả nhạc",
                subtitle = "${entries.size} bài",
                category = MediaCategory.MUSIC,
                queue = entries.mapIndexed { i, (b, t) -> QueueDisplayTrack(i, t.title, b.title, t.durationMs) }
            )
            // Always starts at position 0 with autoplay. With shuffle it starts on a random track,
            // so there is no resume.
            startQueue(base, items, if (shuffle && entries.isNotEmpty()) entries.indices.random() else 0, 0L, shuffle, true)
        }
    }

    fun togglePlayPause() {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        if (c.isPlaying) {
            c.pause()
        } else {
            // An idle player, as after an error or stop, must be prepared before play can work.
            if (c.playbackState == Player.STATE_IDLE) c.prepare()
            // At the end of the queue, play restarts from the first item's default position.
            if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition(0)
            c.play()
        }
    }

    fun seekToPositionMs(positionMs: Long) {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        // A negative target is clamped to 0. The sync shows the new position at once, even while
        // paused.
        c.seekTo(positionMs.coerceAtLeast(0L))
        syncPlayerState()
    }

    /** Negative seconds seek back. */
    fun seekBySeconds(seconds: Int) {
        val c = mediaController ?: return
        // An unknown duration allows any forward seek, so only the lower bound applies.
        val duration = c.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: Long.MAX_VALUE
        // Multiplying by 1000L avoids Int overflow. At 10 s, -30 gives 0. At 3590 s of a 3600 s
        // track, +30 gives 3600000.
        c.seekTo((c.currentPosition + seconds * 1000L).coerceIn(0L, duration))
        syncPlayerState()
    }

    fun previousTrack() {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        // On the first item there is no previous one, so the current item restarts from 0.
        if (c.hasPreviousMediaItem()) c.seekToPreviousMediaItem() else c.seekTo(0L)
    }

    fun nextTrack() {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        // Does nothing on the last item.
        if (c.hasNextMediaItem()) c.seekToNextMediaItem()
    }

    fun jumpToTrack(index: Int) {
        val c = mediaController ?: return
        // An index outside the current queue is ignored silently.
        if (index !in 0 until c.mediaItemCount) return
        // Playback starts even if it was paused.
        c.seekTo(index, 0L)
        c.play()
    }

    fun toggleShuffle() {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        // Only the controller is changed here. playerState is not updated in this method.
        c.shuffleModeEnabled = !c.shuffleModeEnabled
    }

    /** Off → all → one → off. */
    fun cycleRepeatMode() {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        // REPEAT_MODE_ONE, or any other value, goes back to OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        // Does nothing before the controller connects.
        val c = mediaController ?: return
        c.setPlaybackSpeed(speed)
        // Read from the UI state, so a blank source, as before any queue was adopted, skips
        // saving.
        val sourceId = _playerState.value.sourceId
        val index = c.currentMediaItemIndex
        // The current index and position are captured now, on the main thread, before the IO
        // coroutine runs.
        val position = c.currentPosition
        // Saved at once, so the speed is kept even if playback stays paused.
        if (sourceId.isNotBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                db.updatePlaybackProgress(sourceId, index, position, speed = speed, touchLastPlayed = false)
            }
        }
    }

    // ─── Bookmarks ──────────────────────────────────────────────────────────

    fun addBookmarkForActiveItem(note: String) {
        // Both the controller and loaded media are required. Either one missing gives the message
        // and no bookmark.
        val c = mediaController
        val state = _playerState.value
        if (c == null || !state.hasMedia) {
            emitMessage("Chưa có nội dung nào đang phát.")
            return
        }
        // Negative index or position values are clamped to 0.
        val index = c.currentMediaItemIndex.coerceAtLeast(0)
        val position = c.currentPosition.coerceAtLeast(0L)
        // The id is bm_ plus the first 8 UUID characters. bookId is the active source, so
        // bookmarks made in the all-music queue get ALL_MUSIC_ID. The track title comes from the
        // controller, then from the queue, else is empty.
        val bookmark = Bookmark(
            id = "bm_${UUID.randomUUID().toString().take(8)}",
            bookId = state.sourceId,
            bookTitle = state.title,
            trackIndex = index,
            trackTitle = c.currentMediaItem?.mediaMetadata?.title?.toString() ?: state.queue.getOrNull(index)?.title.orEmpty(),
            positionMs = position,
            note = note.trim()
        )
        // The confirmation is sent at once, before the IO save finishes.
        viewModelScope.launch(Dispatchers.IO) { db.addBookmark(bookmark) }
        emitMessage("Đã thêm dấu trang tại ${AudioFileUtils.formatDuration(position)}.")
    }

    /** Seeks within the current item, or opens the bookmark's book or playlist first. */
    fun jumpToBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            // Read once into a local, so the checks and the seek use the same controller.
            val c = mediaController
            // Fast path: seek directly only when this source is already loaded and the track index
            // fits the current queue.
            if (c != null && _playerState.value.sourceId == bookmark.bookId && bookmark.trackIndex < c.mediaItemCount) {
                // Seeks to both the track index and the position, then plays even if playback was
                // paused.
                c.seekTo(bookmark.trackIndex, bookmark.positionMs)
                c.play()
                return@launch
            }
            // Source ids starting with pl_ are looked up as playlists, which includes
            // ALL_MUSIC_ID. Any other id is looked up as a book.
            if (bookmark.bookId.startsWith("pl_")) {
                // A missing playlist only gives a message. Otherwise it starts unshuffled at the
                // bookmark's track and position.
                val playlist = withContext(Dispatchers.IO) { db.getPlaylist(bookmark.bookId) }
                if (playlist == null) emitMessage("Không tìm thấy Playlist của dấu trang.")
                else startPlaylist(playlist, false, true, bookmark.trackIndex, bookmark.positionMs)
            } else {
                // A missing book only gives a message. Otherwise it starts at the bookmark's track
                // and position.
                val book = withContext(Dispatchers.IO) { db.getBook(bookmark.bookId) }
                if (book == null) emitMessage("Không tìm thấy sách của dấu trang.")
                else startBook(book, true, bookmark.trackIndex, bookmark.positionMs)
            }
        }
    }

    /**
     * Removes the bookmark on IO. The list updates through the database's bookmarks flow.
     */
    fun deleteBookmark(bookmarkId: String) {
        // No message is emitted. The list change is the only feedback.
        viewModelScope.launch(Dispatchers.IO) { db.deleteBookmark(bookmarkId) }
    }

    // ─── Sleep timer ────────────────────────────────────────────────────────

    fun startSleepTimerMinutes(minutes: Int) {
        // A running countdown is cancelled first, and the volume is restored to full, so a new
        // timer starts clean.
        sleepJob?.cancel()
        mediaController?.volume = 1f
        // 15 minutes gives 900 seconds.
        val totalSecs = minutes * 60
        // Positional arguments: active, the total seconds, and not end-of-track mode.
        _sleepTimer.value = SleepTimerState(true, totalSecs, false)
        // The countdown receives its own coroutine scope.
        sleepJob = viewModelScope.launch { runSleepCountdown(this, totalSecs) }
    }

    /** MediaControllerListener pauses on the next automatic item change. */
    fun startSleepTimerEndOfTrack() {
        // Cancels any minutes countdown. This mode needs no job of its own.
        sleepJob?.cancel()
        mediaController?.volume = 1f
        // Unlike the minutes mode, no seconds value is set.
        _sleepTimer.value = SleepTimerState(isActive = true, stopAtEndOfTrack = true)
    }

    /**
     * Also clears the job reference, restores full volume and resets the state to its default.
     */
    fun cancelSleepTimer() {
        sleepJob?.cancel()
        sleepJob = null
        mediaController?.volume = 1f
        _sleepTimer.value = SleepTimerState()
    }

    // ─── Library and playlists ──────────────────────────────────────────────

    fun createPlaylist(name: String, category: MediaCategory): MediaPlaylist = db.createPlaylist(name, category)

    /** Copies the book's tracks, in order, to the end of the playlist. */
    fun addBookOrAlbumToPlaylist(book: Audiobook, playlistId: String) {
        // On IO because the book's tracks are read and the playlist is written.
        viewModelScope.launch(Dispatchers.IO) {
            // Each track keeps its index and offsets, and is credited to the book title.
            val items = db.getTracksForBook(book.id).map { it.toPlaylistItem(playlistId, book, book.title) }
            db.addItemsToPlaylist(playlistId, items)
            // The count is the number of tracks copied, so an empty book reports 0.
            emitMessage("Đã thêm ${items.size} mục vào Playlist!")
        }
    }

    /** A copy of this track of [book] for the playlist, credited to [source]. */
    private fun BookTrack.toPlaylistItem(playlistId: String, book: Audiobook, source: String) = PlaylistTrackItem(
        id = "pli_${UUID.randomUUID().toString().take(8)}",
        playlistId = playlistId,
        index = index,
        title = title,
        artistOrSource = source,
        accountId = book.accountId,
        remoteUri = remoteUriOrFileId,
        mimeType = mimeType,
        sizeBytes = sizeBytes,
        durationMs = durationMs,
        startOffsetMs = startOffsetMs,
        endOffsetMs = endOffsetMs,
        localFilePath = localFilePath
    )

    fun deletePlaylist(playlist: MediaPlaylist) {
        // The offline copy is removed before the playlist row.
        viewModelScope.launch(Dispatchers.IO) {
            // Uses the playlist id to find its offline copy.
            offlineManager.deletePlaylistOfflineCopy(playlist.id)
            db.deletePlaylist(playlist.id)
        }
    }

    fun toggleBookFinished(book: Audiobook) {
        // Flips the flag of the copy passed in. A book shown as finished becomes unfinished, and
        // the reverse.
        viewModelScope.launch(Dispatchers.IO) { db.markBookFinished(book.id, !book.isFinished) }
    }

    fun deleteBook(book: Audiobook) {
        // The offline copy is deleted first, then the row, then the message.
        viewModelScope.launch(Dispatchers.IO) {
            offlineManager.deleteOfflineCopy(book.id)
            db.deleteBook(book.id)
            emitMessage("Đã xóa \"${book.title}\".")
        }
    }

    fun handleSafPickedAudioFiles(uris: List<Uri>, category: MediaCategory) {
        viewModelScope.launch(Dispatchers.IO) {
            // A null result means nothing was added, and no message is shown.
            runCatching { localImporter.importPickedAudioUris(uris, category) }
                .onSuccess { book -> if (book != null) emitMessage("Đã thêm \"${book.title}\" vào ${category.name}!") }
                .onFailure { e -> emitMessage("Không thêm được file: ${e.message}") }
        }
    }

    fun handleLocalFolderTreePicked(uri: Uri, category: MediaCategory) {
        // Reports how many items the folder scan added.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localImporter.importFolderTree(uri, category) }
                .onSuccess { count -> emitMessage("Đã quét và thêm $count mục vào ${category.name}!") }
                .onFailure { e -> emitMessage("Không đọc được thư mục: ${e.message}") }
        }
    }

    // ─── Cloud accounts ─────────────────────────────────────────────────────

    fun importCredentialsConfig(rawText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Fully qualified, because an unqualified call inside the class would resolve to this
            // member and call itself.
            com.syrolin.audiobooks.player.importCredentialsConfig(this@AudiobookViewModel, rawText)
        }
    }

    fun importCredentialsFromUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the text from the chosen URI first, then imports it like pasted text.
            val text = readCredentialsText(this@AudiobookViewModel, uri)
            com.syrolin.audiobooks.player.importCredentialsConfig(this@AudiobookViewModel, text)
        }
    }

    /**
     * Opens Google sign-in in the browser and waits on the loopback socket for its code. Blank
     * client id/secret (re-authorising from the explorer) fall back to the saved ones, then to those
     * of the account with the hinted e-mail.
     */
    fun startGoogleLoopbackLogin(clientId: String, clientSecret: String, loginHint: String? = "") {
        // A null hint becomes empty.
        val hint = loginHint.orEmpty().trim()
        // A blank hint matches no account. Otherwise it finds the OAuth account whose e-mail
        // equals the hint, ignoring case.
        val hinted = db.accounts.value.firstOrNull {
            hint.isNotBlank() && it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH && it.email.equals(hint, ignoreCase = true)
        }
        val saved = db.settings.value
        // Priority order: a typed client id, with its typed secret; then the saved pair; then the
        // hinted account's pair. A blank entry with no saved id uses the hinted account.
        val (cid, secret) = when {
            clientId.isNotBlank() -> clientId.trim() to clientSecret.trim()
            saved.savedOAuthClientId.isNotBlank() -> saved.savedOAuthClientId to saved.savedOAuthClientSecret
            else -> hinted?.clientId.orEmpty() to hinted?.clientSecret.orEmpty()
        }
        // Without any client id, login does not start and the progress flag stays false.
        if (cid.isBlank()) {
            emitMessage("Cần nhập Google OAuth Client ID để đăng nhập.")
            return
        }
        // Closes any earlier session's socket before a new session is opened.
        loopbackSession?.serverSocket?.runCatching { close() }
        // Set before launching, so the UI shows progress immediately.
        _oauthLoopbackInProgress.value = true
        viewModelScope.launch {
            try {
                // Opening the loopback session runs on IO.
                val session = withContext(Dispatchers.IO) { driveClient.startLoopbackOAuthSession(cid, hint) }
                // Stored so a later login or onCleared can close its socket.
                loopbackSession = session
                val app = getApplication<Application>()
                // NEW_TASK is required because the activity is started from the application
                // context.
                app.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(session.authUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                val account = driveClient.awaitLoopbackAndExchange(session, cid, secret)
                // Only typed credentials are saved. Credentials from the fallbacks are not written
                // back.
                if (clientId.isNotBlank()) {
                    updateSettings { it.copy(savedOAuthClientId = cid, savedOAuthClientSecret = secret) }
                }
                // The new account opens in the explorer at its root.
                selectAccountAndBrowse(account.id)
                emitMessage("Đã kết nối Google Drive: ${account.email.ifBlank { account.displayName }}")
            } catch (e: Throwable) {
                emitMessage("Đăng nhập Google thất bại: ${e.message}")
            } finally {
                // Cleared in finally, so a failed or cancelled login never leaves the progress
                // flag stuck.
                _oauthLoopbackInProgress.value = false
            }
        }
    }

    fun connectSharedDriveLink(linkOrId: String, apiKey: String, title: String?, category: MediaCategory) {
        // A null title becomes empty. The category is the one passed at the time of the call.
        viewModelScope.launch(Dispatchers.IO) { importSharedDriveLink(linkOrId, apiKey, title.orEmpty(), category) }
    }

    fun connectWebDavAccount(name: String, url: String, user: String, password: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null password is sent as an empty one.
                val account = webDavClient.connectWebDav(name, url, user, password.orEmpty())
                // Switched to Main because selectAccountAndBrowse writes explorer state and reads
                // the database on the calling thread.
                withContext(Dispatchers.Main) { selectAccountAndBrowse(account.id) }
                emitMessage("Đã kết nối WebDAV: ${account.displayName}")
            } catch (e: Throwable) {
                emitMessage("Không kết nối được WebDAV: ${e.message}")
            }
        }
    }

    fun removeAccount(accountId: String) {
        // The explorer is closed synchronously, before the account row is deleted on IO.
        if (_explorer.value.selectedAccountId == accountId) closeExplorer()
        viewModelScope.launch(Dispatchers.IO) {
            db.deleteAccount(accountId)
            emitMessage("Đã xóa tài khoản.")
        }
    }

    // ─── Cloud explorer ─────────────────────────────────────────────────────

    /** Opens the account at its root for the mode ("folder", "shared", "starred"). */
    fun selectAccountAndBrowse(accountId: String, mode: String = "folder") {
        // The lookup is synchronous. An unknown id only gives a message.
        val account = db.getAccount(accountId)
        if (account == null) {
            emitMessage("Không tìm thấy tài khoản.")
            return
        }
        // A blank mode means folder.
        val m = mode.ifBlank { "folder" }
        // For WebDAV the base URL is both root id and label, whatever the mode. Drive uses "root"
        // with a label chosen by mode.
        val root = when {
            account.provider == CloudProviderType.WEBDAV -> account.baseUrl to account.displayName
            m == "shared" -> "root" to "Shared with me"
            m == "starred" -> "root" to "Starred"
            else -> "root" to "My Drive"
        }
        // Starts from a fresh state, so breadcrumbs and search from the previous account are
        // dropped.
        loadExplorer(CloudExplorerState(selectedAccountId = account.id, mode = m, breadcrumbs = listOf(root)))
    }

    fun closeExplorer() {
        // Resetting to the default state is what closing means. No load is started.
        _explorer.value = CloudExplorerState()
    }

    fun openExplorerSubfolder(folderId: String, folderName: String) {
        val state = _explorer.value
        // Adds the folder to the breadcrumbs and clears any search, so the subfolder lists in
        // full.
        loadExplorer(state.copy(breadcrumbs = state.breadcrumbs + (folderId to folderName), searchQuery = ""))
    }

    fun navigateBreadcrumbTo(index: Int) {
        val state = _explorer.value
        // An index outside the breadcrumbs is ignored.
        if (index !in state.breadcrumbs.indices) return
        // With [root, A, B], index 1 keeps [root, A]. Index 0 returns to the root.
        loadExplorer(state.copy(breadcrumbs = state.breadcrumbs.take(index + 1), searchQuery = ""))
    }

    fun searchInCloud(query: String) {
        // Searches within the current folder. The query is trimmed, and a blank query lists
        // normally.
        loadExplorer(_explorer.value.copy(searchQuery = query.trim()))
    }

    fun refreshExplorer() {
        // Reloads the current folder, search included.
        loadExplorer(_explorer.value)
    }

    private fun loadExplorer(state: CloudExplorerState) {
        // Returns silently if the explorer's account no longer exists.
        val account = db.getAccount(state.selectedAccountId) ?: return
        val loading = state.copy(isLoading = true, statusMessage = null)
        // The loading state is published synchronously, before the background load starts.
        _explorer.value = loading
        viewModelScope.launch(Dispatchers.IO) {
            // Loads the last breadcrumb's id. There must be at least one breadcrumb, which
            // selectAccountAndBrowse seeds and navigateBreadcrumbTo keeps.
            loadCurrentExplorerFolder(account, this@AudiobookViewModel, loading.breadcrumbs.last().first, loading)
        }
    }

    private fun explorerAccount(): CloudAccount? {
        // Looks up the account the explorer has open.
        val account = db.getAccount(_explorer.value.selectedAccountId)
        // Reports the problem itself, so callers just return on null.
        if (account == null) emitMessage("Hãy chọn một tài khoản trước.")
        return account
    }

    /** Saves the explorer's current folder as one collection, or each of its subfolders as one. */
    fun importCurrentExplorerFolder(category: MediaCategory, scanSubfolders: Boolean) {
        val account = explorerAccount() ?: return
        // The current folder is the last breadcrumb, read before the background work starts.
        val (folderId, folderName) = _explorer.value.breadcrumbs.last()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (scanSubfolders) {
                    // Each provider has its own subfolder scan.
                    val count = if (account.provider == CloudProviderType.WEBDAV) {
                        scanWebDavSubfolders(account, folderId, folderName, category)
                    } else {
                        driveClient.scanLibrarySubfolders(account, folderId, folderName, category)
                    }
                    emitMessage("Đã quét và thêm $count mục vào ${category.name}!")
                } else {
                    // Imports the current folder as one collection.
                    val book = if (account.provider == CloudProviderType.WEBDAV) {
                        webDavClient.importWebDavFolderAsCollection(account, folderId, folderName, category)
                    } else {
                        driveClient.importFolderAsCollection(account, folderId, folderName, category)
                    }
                    // A null result means the folder had no audio files.
                    emitMessage(
                        if (book != null) "Đã thêm \"${book.title}\" vào ${category.name}!"
                        else "Thư mục \"$folderName\" không có file audio."
                    )
                }
            } catch (e: Throwable) {
                emitMessage("Không thêm được thư mục: ${e.message}")
            }
        }
    }

    /** Like GoogleDriveClient.scanLibrarySubfolders: root audio as one book, then each direct subfolder. */
    private suspend fun scanWebDavSubfolders(account: CloudAccount, folderUrl: String, folderName: String, category: MediaCategory): Int {
        // The directory is listed once, and that one list serves both checks.
        val children = webDavClient.listDirectory(account, folderUrl)
        var count = 0
        // The folder itself counts as a book only if it directly holds at least one audio file.
        if (children.any { !it.isFolder && AudioFileUtils.isAudioFile(it.name, it.mimeType) }) {
            if (webDavClient.importWebDavFolderAsCollection(account, folderUrl, folderName, category) != null) count++
        }
        // Only direct subfolders are imported, and a null import is not counted. A root with audio
        // plus three subfolders, one of them empty, gives 3.
        children.filter { it.isFolder }.forEach { sub ->
            if (webDavClient.importWebDavFolderAsCollection(account, sub.id, sub.name, category) != null) count++
        }
        return count
    }

    fun importAndPlaySingleCloudFile(item: DriveItem, category: MediaCategory) {
        val account = explorerAccount() ?: return
        // Calls a top-level function of the same name. Its different parameter types and order
        // keep it from calling this member.
        viewModelScope.launch(Dispatchers.IO) { importAndPlaySingleCloudFile(account, category, item) }
    }

    fun addCloudItemToPlaylist(item: DriveItem, playlistId: String?) {
        // The account is checked before the playlist, so a missing account is reported first.
        val account = explorerAccount() ?: return
        if (playlistId.isNullOrBlank()) {
            emitMessage("Hãy chọn một Playlist.")
            return
        }
        // The work runs on IO with the explorer's account captured now.
        viewModelScope.launch(Dispatchers.IO) { AddCloudItemToPlaylistTask(item, account, this@AudiobookViewModel, playlistId).run() }
    }

    // ─── YouTube ────────────────────────────────────────────────────────────

    fun searchYouTube(query: String) {
        val q = query.trim()
        // A blank query returns before the loading flag changes.
        if (q.isBlank()) return
        _ytIsLoading.value = true
        // Any previous message is cleared when a new search starts.
        _ytStatusMessage.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val results = youTubeExtractor.searchYouTube(q)
                // Results are replaced only on success. The catch leaves the old list in place.
                _ytSearchResults.value = results
                // An empty result gets a no-results message that includes the trimmed query.
                _ytStatusMessage.value = if (results.isEmpty()) "Không tìm thấy kết quả cho \"$q\"." else ""
            } catch (e: Throwable) {
                _ytStatusMessage.value = "Lỗi tìm kiếm YouTube: ${e.message}"
            } finally {
                // Loading is cleared in finally, whatever the outcome.
                _ytIsLoading.value = false
            }
        }
    }

    /**
     * Imports a YouTube link or result as a collection (chapters or playlist items as tracks).
     * [playlistOnly] adds it only to [playlistId] without saving it in the library; [autoPlay]
     * plays it and then calls [onPlaybackStarted].
     */
    fun importOrPlayYouTube(
        url: String,
        playlistOnly: Boolean,
        autoPlay: Boolean,
        playlistId: String?,
        onPlaybackStarted: () -> Unit = {}
    ) {
        // Loading is set before the coroutine starts.
        _ytIsLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The extraction gives the collection and its tracks.
                val (book, tracks) = youTubeExtractor.extractToLibraryCollection(url)
                // Without playlistOnly, the collection is stored in the library with its tracks.
                if (!playlistOnly) db.saveBookWithTracks(book, tracks)
                // Playlist copies are credited to the collection's author.
                // addBookOrAlbumToPlaylist credits the title instead.
                if (!playlistId.isNullOrBlank()) {
                    db.addItemsToPlaylist(playlistId, tracks.map { it.toPlaylistItem(playlistId, book, book.author) })
                    emitMessage("Đã thêm ${tracks.size} mục vào Playlist!")
                }
                if (autoPlay) {
                    // Playback starts on Main, with the stored book if there is one, else the
                    // extracted object.
                    withContext(Dispatchers.Main) {
                        // onPlaybackStarted runs only when startBook actually queued tracks.
                        if (startBook(db.getBook(book.id) ?: book, true)) onPlaybackStarted()
                    }
                } else if (playlistId.isNullOrBlank()) {
                    // The library-added message is sent only when nothing was played and no
                    // playlist message was already sent.
                    emitMessage("Đã thêm \"${book.title}\" vào ${book.category.name}!")
                }
                // A success clears any earlier link error.
                _ytStatusMessage.value = ""
            } catch (e: Throwable) {
                // The error stays in the YouTube status and is also sent as a toast.
                _ytStatusMessage.value = "Không đọc được link YouTube: ${e.message}"
                emitMessage(_ytStatusMessage.value)
            } finally {
                // Loading is cleared in finally, whatever the outcome.
                _ytIsLoading.value = false
            }
        }
    }

    // ─── Backup ─────────────────────────────────────────────────────────────

    fun hasPendingEncryptedBackup(): Boolean = pendingBackupBytes != null

    /**
     * Restores backup bytes (or unlocks a vault that came through the backup path). The vault
     * state always changes, so the screen re-reads [hasPendingEncryptedBackup].
     */
    private fun applyBackupBytes(bytes: ByteArray, password: String, label: String) {
        // Runs on the caller's thread. Every caller invokes it from a Dispatchers.IO coroutine.
        try {
            // run gives a detail text and the accounts it unlocked.
            val (detail, unlocked) = AppBackupBytesImport(bytes, password, this, label).run()
            // The pending bytes are cleared only after run returns without throwing.
            pendingBackupBytes = null
            pendingBackupLabel = ""
            // A VAULT_UNLOCKED: prefix marks a vault that came through the backup path. Hint and
            // count come from pendingVaultBundle, with the unlocked list size as the count if
            // there is no bundle.
            if (detail.startsWith("VAULT_UNLOCKED:")) {
                val bundle = pendingVaultBundle
                _vaultState.update {
                    it.copy(
                        isLoading = false,
                        loadedSourceLabel = label,
                        hint = bundle?.hint.orEmpty(),
                        entryCount = bundle?.entryCount ?: unlocked.size,
                        hasPendingBundle = true,
                        unlockedAccounts = unlocked,
                        errorMessage = null,
                        statusMessage = "Đã mở khóa ${unlocked.size} tài khoản từ $label."
                    )
                }
            } else {
                // Any other detail is a normal restore. It is shown in the vault state and as a
                // toast.
                val message = "Đã khôi phục từ $label: $detail"
                _vaultState.update { it.copy(isLoading = false, errorMessage = null, statusMessage = message) }
                emitMessage(message)
            }
        } catch (e: Throwable) {
            // A failure keeps the pending bytes and shows the exception's message, or its text
            // when there is no message.
            _vaultState.update { it.copy(isLoading = false, statusMessage = null, errorMessage = e.message ?: e.toString()) }
            emitMessage(e.message ?: "Không khôi phục được Backup.")
        }
    }

    private fun startVaultWork() {
        // Every vault path calls this synchronously before its coroutine, so the spinner shows at
        // once.
        _vaultState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }
    }

    private fun failVaultWork(prefix: String, e: Throwable) {
        // The prefix is followed by the exception message.
        _vaultState.update { it.copy(isLoading = false, statusMessage = null, errorMessage = "$prefix: ${e.message}") }
    }

    fun restoreAppBackupFromUri(uri: Uri, password: String) {
        // Loading is shown before the file is read.
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            // A read failure ends the coroutine here, after failVaultWork.
            val bytes = runCatching { readBackupBytes(uri) }.getOrElse { e -> failVaultWork("Không đọc được file Backup", e); return@launch }
            // The label is the URI's last path segment, or a generic label.
            applyBackupBytes(bytes, password, uri.lastPathSegment ?: "File Backup")
        }
    }

    fun unlockPendingBackup(password: String) {
        // Copied to a local, so the coroutine uses these bytes even if the field changes
        // meanwhile.
        val bytes = pendingBackupBytes
        // With nothing pending, only a message is shown and the loading state is untouched.
        if (bytes == null) {
            emitMessage("Không có bản Backup nào đang chờ mở khóa.")
            return
        }
        startVaultWork()
        // Unlocked with the label saved alongside the bytes.
        viewModelScope.launch(Dispatchers.IO) { applyBackupBytes(bytes, password, pendingBackupLabel) }
    }

    /**
     * No startVaultWork, so the loading flag is not touched during export.
     */
    fun writeEncryptedAppBackupToUri(uri: Uri, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                writeEncryptedAppBackup(this@AudiobookViewModel, password, uri)
                // The message depends only on whether the password is blank.
                val message = if (password.isNotBlank()) "Đã xuất Backup (có mật khẩu)." else "Đã xuất Backup (không mã hóa)."
                _vaultState.update { it.copy(errorMessage = null, statusMessage = message) }
                emitMessage(message)
            } catch (e: Throwable) {
                // A failure goes to the vault error and to a toast.
                failVaultWork("Không xuất được Backup", e)
                emitMessage("Không xuất được Backup: ${e.message}")
            }
        }
    }

    fun pushAppBackupToCloudflare(password: String) {
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The full export is built on IO.
                val json = db.exportFullBackupJson()
                val encrypted = password.isNotBlank()
                // Any non-blank password wraps the JSON in an encrypted envelope. Otherwise the
                // plain JSON is pushed.
                val payload = if (encrypted) HaRiVaultCrypto.encryptEnvelope(json, password, "HaRiPLAY Full Backup") else json
                // Missing arrays count as 0. 12 books, 3 playlists and 2 accounts give a summary
                // with those three counts.
                val summary = "${json.optJSONArray("books")?.length() ?: 0} mục, " +
                    "${json.optJSONArray("playlists")?.length() ?: 0} Playlist, " +
                    "${json.optJSONArray("accounts")?.length() ?: 0} tài khoản"
                // The push returns an update timestamp for the message.
                val updatedAt = driveClient.pushCloudflareBackup(payload.toString(), encrypted, summary)
                // trim removes the trailing space when the timestamp is blank.
                val message = "Đã đẩy Backup lên Cloudflare ($summary) $updatedAt".trim()
                _vaultState.update { it.copy(isLoading = false, statusMessage = message) }
                emitMessage(message)
            } catch (e: Throwable) {
                failVaultWork("Không đẩy được Backup", e)
            }
        }
    }

    fun pullAppBackupFromCloudflare(password: String) {
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            // A failed pull ends the coroutine after failVaultWork.
            val (bytes, updatedAt) = runCatching { driveClient.pullCloudflareBackup() }
                .getOrElse { e -> failVaultWork("Không kéo được Backup", e); return@launch }
            // The label is "Cloudflare" plus the timestamp, trimmed when the timestamp is blank.
            applyBackupBytes(bytes, password, "Cloudflare $updatedAt".trim())
        }
    }

    /** The explorer's OAuth account if it has a token, else the first OAuth account with one; null says none is signed in. */
    private fun connectedDriveAccount(): CloudAccount? {
        // An account is usable only if it is Google OAuth and holds an access or refresh token.
        fun usable(a: CloudAccount) = a.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
            (a.accessToken.isNotBlank() || a.refreshToken.isNotBlank())
        // The explorer's account is preferred. A null result also emits the not-signed-in message,
        // so callers just return.
        return (db.getAccount(_explorer.value.selectedAccountId)?.takeIf(::usable) ?: db.accounts.value.firstOrNull(::usable))
            .also { if (it == null) emitMessage("Chưa có tài khoản Google Drive đã đăng nhập.") }
    }

    /** The newest file named like the app's backups on the connected Drive. */
    fun pullAppBackupFromConnectedDrive(password: String?) {
        // Returns before startVaultWork, so with no account the loading state never changes.
        val account = connectedDriveAccount() ?: return
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only non-folder files whose names contain hariplay_backup match, and the newest
                // one is used.
                val file = driveClient.findNewestFileByQuery(
                    account,
                    "name contains 'hariplay_backup' and mimeType != 'application/vnd.google-apps.folder'"
                ) ?: throw IllegalStateException("Không tìm thấy file hariplay_backup trên Google Drive.")
                val bytes = driveClient.downloadFileBytes(account, file.id)
                // A null password is treated as empty.
                applyBackupBytes(bytes, password.orEmpty(), "Google Drive: ${file.name}")
            } catch (e: Throwable) {
                failVaultWork("Không kéo được Backup từ Drive", e)
            }
        }
    }

    // ─── Vault ──────────────────────────────────────────────────────────────

    /** Keeps the bundle pending and, with a master password, unlocks it at once. */
    private fun acceptVaultBundle(bundle: VaultBundlePayload, label: String, masterPassword: String?) {
        // A new bundle replaces any pending one, and earlier unlocked accounts are cleared.
        pendingVaultBundle = bundle
        _vaultState.update {
            it.copy(
                isLoading = false,
                loadedSourceLabel = label,
                hint = bundle.hint,
                entryCount = bundle.entryCount,
                hasPendingBundle = true,
                unlockedAccounts = emptyList(),
                errorMessage = null,
                statusMessage = "Đã tải két HaRiLOGIN (${bundle.entryCount} mục) từ $label."
            )
        }
        // A non-blank password unlocks at once, on the same thread. Otherwise the bundle waits for
        // unlockPendingVaultBundle.
        if (!masterPassword.isNullOrBlank()) unlockBundle(bundle, masterPassword)
    }

    private fun unlockBundle(bundle: VaultBundlePayload, masterPassword: String) {
        try {
            // A wrong password throws, and the catch reports it through failVaultWork.
            val unlocked = unlockVaultAccounts(bundle, masterPassword)
            _vaultState.update {
                // On success, the unlocked accounts and their count replace the previous ones.
                it.copy(isLoading = false, unlockedAccounts = unlocked, errorMessage = null, statusMessage = "Đã mở khóa ${unlocked.size} tài khoản.")
            }
        } catch (e: Throwable) {
            failVaultWork("Không mở khóa được két", e)
        }
    }

    fun loadVaultBundleFromUri(uri: Uri, masterPassword: String) {
        // Loading is shown before the file is read.
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            // On success the bundle is labelled with the URI's last path segment, or a generic
            // name.
            runCatching { loadVaultBundle(this@AudiobookViewModel, uri) }
                .onSuccess { bundle -> acceptVaultBundle(bundle, uri.lastPathSegment ?: "File két", masterPassword) }
                .onFailure { e -> failVaultWork("Không đọc được file két", e) }
        }
    }

    fun unlockPendingVaultBundle(masterPassword: String) {
        // Copied to a local before the check, so the coroutine uses this bundle.
        val bundle = pendingVaultBundle
        // With no bundle loaded, only a message is shown.
        if (bundle == null) {
            emitMessage("Chưa tải két HaRiLOGIN nào.")
            return
        }
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) { unlockBundle(bundle, masterPassword) }
    }

    fun pullVaultFromServer(serverUrl: String, dashboardPassword: String, masterPassword: String) {
        // A blank URL uses the saved server URL.
        val url = serverUrl.trim().ifBlank { db.settings.value.savedHaRiLoginUrl }
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            // The URL is saved to settings only after a successful pull.
            runCatching { vaultClient.pullVaultFromServer(url, dashboardPassword) }
                .onSuccess { bundle ->
                    updateSettings { it.copy(savedHaRiLoginUrl = url) }
                    acceptVaultBundle(bundle, url, masterPassword)
                }
                .onFailure { e -> failVaultWork("Không kéo được két từ máy chủ", e) }
        }
    }

    fun pullVaultFromConnectedDrive(masterPassword: String?) {
        // With no connected account, this returns before any loading state is set.
        val account = connectedDriveAccount() ?: return
        startVaultWork()
        viewModelScope.launch(Dispatchers.IO) {
            // The bundle is labelled with the Drive account's e-mail.
            runCatching { vaultClient.pullVaultFromConnectedDrive(account) }
                .onSuccess { bundle -> acceptVaultBundle(bundle, "Google Drive (${account.email})", masterPassword) }
                .onFailure { e -> failVaultWork("Không kéo được két từ Drive", e) }
        }
    }

    /**
     * Accounts with Drive tokens become Google Drive accounts (merged by e-mail); every chosen
     * account becomes a helper for the explorer's TOTP and password badges.
     */
    fun importSelectedVaultAccounts(selected: List<HaRiVaultAccount>, onDone: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only accounts that carry Drive tokens become cloud accounts.
            val driveAccounts = selected.filter { it.hasDriveOAuthToken }
            // Each account gets a new gdrive_ id with 8 random UUID characters.
            driveAccounts.forEach { acc ->
                db.upsertAccount(
                    CloudAccount(
                        id = "gdrive_${UUID.randomUUID().toString().take(8)}",
                        provider = CloudProviderType.GOOGLE_DRIVE_OAUTH,
                        displayName = acc.title.ifBlank { acc.email },
                        email = acc.email,
                        accessToken = acc.driveAccessToken,
                        refreshToken = acc.driveRefreshToken,
                        clientId = acc.driveClientId,
                        clientSecret = acc.driveClientSecret
                    )
                )
            }
            // Every selected account is added to the helper map. A later import with the same
            // lowercased e-mail replaces the earlier helper.
            _vaultQuickAuthHelpers.update { it + selected.associateBy { acc -> acc.email.lowercase(Locale.ROOT) } }
            // Reports the selected count and how many became Drive accounts.
            val message = "Đã nhập ${selected.size} tài khoản (${driveAccounts.size} Google Drive)."
            _vaultState.update { it.copy(errorMessage = null, statusMessage = message) }
            emitMessage(message)
            // onDone runs on Main after the accounts, helpers and messages are all written.
            withContext(Dispatchers.Main) { onDone() }
        }
    }

    fun clearVaultMessages() {
        // Clears both texts but leaves the loading flag and the data as they are.
        _vaultState.update { it.copy(errorMessage = null, statusMessage = null) }
    }

    /** Copies the secret; the clipboard is cleared 20 s later unless another copy comes first. */
    fun copySecretWithAutoClear(label: String, secret: String) {
        val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The secret goes to the clipboard under the given label.
        cm.setPrimaryClip(ClipData.newPlainText(label, secret))
        emitMessage("Đã sao chép $label (tự xóa sau 20 giây).")
        // Cancels the earlier timer, so only the newest copy's timer clears the clipboard.
        clipboardClearJob?.cancel()
        clipboardClearJob = viewModelScope.launch { clearClipboardAfterDelay(cm) }
    }

    // ─── Upgrade ────────────────────────────────────────────────────────────

    fun refreshUpgradeInfo(silent: Boolean) {
        // The silent flag is passed through to loadUpgradeInfo.
        viewModelScope.launch { loadUpgradeInfo(silent) }
    }

    /** "Kiểm tra" reports the version in the backup modal; "Cập nhật" also pulls a newer APK. */
    fun checkCloudflareUpdate(apply: Boolean) {
        // Uses the vault loading state, so the backup screen shows the check in progress.
        startVaultWork()
        viewModelScope.launch {
            // A non-silent load of the update info.
            loadUpgradeInfo(false)
            val state = _upgradeState.value
            // The upgrade result is copied into the vault state for display.
            _vaultState.update { it.copy(isLoading = false, statusMessage = state.statusMessage, errorMessage = state.errorMessage) }
            // Downloads only when asked and a newer version exists.
            if (apply && state.hasNewerVersion) pullAndInstallUpgradeApk()
        }
    }

    fun pullAndInstallUpgradeApk() {
        // A second request while downloading is ignored.
        if (_upgradeState.value.isDownloading) return
        // Progress and error are reset before the coroutine starts.
        _upgradeState.update {
            it.copy(isDownloading = true, downloadProgress = 0f, downloadedBytes = 0L, totalBytes = 0L, errorMessage = null)
        }
        viewModelScope.launch {
            try {
                // A version code of 0 means the info was never loaded. It is fetched silently
                // first, so apkUrl is filled.
                if (_upgradeState.value.remoteVersionCode == 0) loadUpgradeInfo(true)
                // The download runs on IO.
                val apk = withContext(Dispatchers.IO) { downloadUpgradeApk(_upgradeState.value.apkUrl) }
                // The path is stored before installing, so triggerInstallReadyApk can retry later.
                _upgradeState.update {
                    it.copy(
                        isDownloading = false,
                        downloadProgress = 1f,
                        readyApkPath = apk.absolutePath,
                        statusMessage = "Đã kéo xong HaRiPLAY.apk (${AudioFileUtils.formatFileSize(apk.length())}). Đang mở trình cài đặt..."
                    )
                }
                // The installer opens only after the state shows the APK as ready.
                installApk(apk)
            } catch (e: Throwable) {
                // On failure, progress is set to null.
                _upgradeState.update { it.copy(isDownloading = false, downloadProgress = null, errorMessage = "Không kéo được APK: ${e.message}") }
                emitMessage("Không kéo được APK: ${e.message}")
            }
        }
    }

    fun triggerInstallReadyApk() {
        val path = _upgradeState.value.readyApkPath
        // A blank path or a deleted file gives a message instead of an install attempt.
        if (path.isBlank() || !File(path).exists()) {
            emitMessage("Chưa có file APK đã tải về.")
            return
        }
        // Installs the file at the stored path.
        installApk(File(path))
    }

    fun openBrowserDownloadApk() {
        try {
            // NEW_TASK is required from the application context. A failure, such as no browser, is
            // caught.
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(_upgradeState.value.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            emitMessage("Không mở được trình duyệt: ${e.message}")
        }
    }

    /** Starts the system installer for the APK through the app's FileProvider. */
    private fun installApk(apk: File) {
        val app = getApplication<Application>()
        try {
            // getUriForFile throws when the authority or the file's location is not configured in
            // the provider, and the catch reports it.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk)
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
            app.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Throwable) {
            emitMessage("Không mở được trình cài đặt: ${e.message}")
        }
    }

    /**
     * Shared constants for the view model.
     */
    companion object {
        /** The "play all music" queue; a pl_ id, so the service never marks it finished. */
        const val ALL_MUSIC_ID = "pl_all_music"
    }
}
