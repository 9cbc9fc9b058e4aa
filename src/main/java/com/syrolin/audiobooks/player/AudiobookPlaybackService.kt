/*
 * Runs audiobook playback as a Media3 session service. onCreate builds an OkHttp-backed data
 * source chain that rewrites gdrive, webdav and yt URIs into HTTP requests with credentials, then
 * builds an ExoPlayer configured from stored settings. Player listener callbacks, a 3-second
 * polling loop and the lifecycle hooks all funnel into persistCurrentPosition, which writes the
 * current item's index, position and speed to the database whenever shouldTrackProgress allows. A
 * settings collector keeps skip-silence and loudness boost in step with the database. The session
 * and player are kept in fields so onGetSession, onTaskRemoved and onDestroy can reach them, and
 * onDestroy saves progress before releasing them.
 */
package com.syrolin.audiobooks.player

import android.app.PendingIntent
import android.content.Intent
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.cloud.GoogleDriveClient
import com.syrolin.audiobooks.cloud.OriginOverrides
import com.syrolin.audiobooks.cloud.YouTubeAudioExtractor
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.CloudProviderType

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Credentials
import okhttp3.OkHttpClient

class AudiobookPlaybackService : MediaSessionService() {

    /**
     * Both are assigned only at the end of onCreate and reset to null in onDestroy, so they are
     * null outside that window.
     */
    private var mediaSession: MediaSession? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * At most one enhancer is held; applyVoiceBoost releases the previous one before creating
     * another.
     */
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * SupervisorJob keeps the settings collector and the save loop independent, so one failing
     * does not cancel the other; Main keeps player access on the thread the player was built on.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Zero means no pause has been recorded; a pause sets it and a tracked resume clears it.
     */
    private var lastPausedTimestampMs = 0L

    override fun onCreate() {
        super.onCreate()

        val db = AudiobookDatabase.getInstance(this)
        val drive = GoogleDriveClient(db)
        val youTubeExtractor = YouTubeAudioExtractor(drive.httpClient)
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            // On an auth challenge, retry once with a freshly refreshed Drive token.
            .authenticator { _, response ->
                val accountId = response.request.header("X-HaRi-Account-Id").orEmpty()
                // Requests without the account header cannot be refreshed, and the retried marker
                // limits each request to one refresh attempt; returning null ends the auth retry.
                if (accountId.isBlank() || response.request.header("X-HaRi-Retried") == "1") return@authenticator null
                val renewed = drive.getValidAccessTokenBlocking(accountId, true)
                if (renewed.isBlank()) null else response.request.newBuilder()
                    .header("Authorization", "Bearer $renewed")
                    .header("X-HaRi-Retried", "1")
                    .build()
            }
            .addInterceptor(OriginOverrides)
            .build()
        val upstreamFactory = OkHttpDataSource.Factory(httpClient)
            .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
        val baseDataSourceFactory = DefaultDataSource.Factory(this, upstreamFactory)

        // Maps the app's custom URI schemes (gdrive, webdav, yt) to real HTTP sources.
        val resolvingFactory = ResolvingDataSource.Factory(baseDataSourceFactory) { dataSpec ->
            val uri = dataSpec.uri
            // Media3 calls this resolver on the loading thread, which is why the blocking token
            // and stream lookups below are acceptable here.
            when (uri.scheme) {
                "gdrive" -> {
                    val accountId = uri.host.orEmpty()
                    val itemId = uri.pathSegments.firstOrNull().orEmpty()
                    // Falls back to the account id gd_sample_account; if neither exists, the throw
                    // fails the load with an error.
                    val account = db.getAccount(accountId) ?: db.getAccount("gd_sample_account")
                        ?: throw IllegalStateException("Không tìm thấy tài khoản Google Drive ($accountId)")

                    val mediaUrl = drive.buildMediaUrl(account, itemId)
                    // The account header is sent for every Drive account so the authenticator can
                    // refresh tokens, but a bearer token is added only for the OAuth provider and
                    // only when it is non-blank.
                    val authHeaders = buildMap {
                        put("X-HaRi-Account-Id", account.id)
                        if (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
                            val accessToken = drive.getValidAccessTokenBlocking(account.id)
                            if (accessToken.isNotBlank()) put("Authorization", "Bearer $accessToken")
                        }
                    }
                    dataSpec.buildUpon()
                        .setUri(Uri.parse(mediaUrl))
                        .setHttpRequestHeaders(dataSpec.httpRequestHeaders + authHeaders)
                        .build()
                }

                "webdav" -> {
                    val raw = uri.toString().removePrefix("webdav://")
                    val accountId = raw.substringBefore('/')
                    val remotePath = raw.substringAfter('/')
                    val account = db.getAccount(accountId)
                    val authHeaders = buildMap {
                        // Basic auth is sent only when the account exists and has a username or a
                        // password.
                        if (account != null && (account.username.isNotBlank() || account.password.isNotBlank())) {
                            put("Authorization", Credentials.basic(account.username, account.password))
                        }
                    }
                    dataSpec.buildUpon()
                        .setUri(Uri.parse(remotePath))
                        .setHttpRequestHeaders(dataSpec.httpRequestHeaders + authHeaders)
                        .build()
                }

                "yt" -> {
                    val videoId = uri.host.orEmpty().ifBlank { uri.schemeSpecificPart.removePrefix("//") }
                    val stream = youTubeExtractor.resolveAudioUrlBlocking(videoId)
                    dataSpec.buildUpon()
                        .setUri(Uri.parse(stream.streamUrl))
                        .build()
                }

                else -> dataSpec
            }
        }

        // Settings are read once here, so the seek increments are fixed for the player's lifetime,
        // while skip-silence and voice boost are updated later by the collector.
        val settings = db.settings.value
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(resolvingFactory))
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(settings.rewindSeconds * 1000L)
            .setSeekForwardIncrementMs(settings.forwardSeconds * 1000L)
            .build()

        player.skipSilenceEnabled = settings.skipSilence
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                applyVoiceBoost(audioSessionId, db.settings.value.voiceBoostDb)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val shouldTrack = shouldTrackProgress(player)
                if (!isPlaying) {
                    // The pause time is recorded even for untracked items, but rewind is applied
                    // only when tracking.
                    lastPausedTimestampMs = System.currentTimeMillis()
                    if (shouldTrack) persistCurrentPosition(player, db)
                } else if (shouldTrack && lastPausedTimestampMs > 0 && db.settings.value.smartRewind) {
                    // Smart rewind: the longer the pause, the further back playback resumes.
                    val pauseDuration = System.currentTimeMillis() - lastPausedTimestampMs
                    // Example: a 10-minute pause exceeds 5 minutes, so playback rewinds 4000 ms;
                    // at position 3000 ms the coercion clamps the seek to 0.
                    val rewindMs = when {
                        pauseDuration > 60L * 60L * 1000L -> 10_000L
                        pauseDuration > 5L * 60L * 1000L -> 4_000L
                        pauseDuration > 30_000L -> 1_500L
                        else -> 0L
                    }
                    if (rewindMs > 0L) {
                        player.seekTo((player.currentPosition - rewindMs).coerceAtLeast(0L))
                    }
                    // Cleared so that a later resume without an intervening pause does not rewind
                    // again.
                    lastPausedTimestampMs = 0L
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The player already reports the new item here, so the saved index is the one just
                // entered.
                if (shouldTrackProgress(player)) persistCurrentPosition(player, db)
            }

            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Only seeks are saved here; automatic item changes are handled by the transition
                // callback.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && shouldTrackProgress(player)) {
                    persistCurrentPosition(player, db)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && shouldTrackProgress(player)) {
                    val currentBookId = player.currentMediaItem?.mediaMetadata?.extras?.getString("book_id")
                    // Book ids starting with pl_ are never marked finished.
                    if (!currentBookId.isNullOrBlank() && !currentBookId.startsWith("pl_")) db.markBookFinished(currentBookId, true)
                }
            }
        })

        serviceScope.launch {
            db.settings.collect { updated ->
                player.skipSilenceEnabled = updated.skipSilence
                // An enhancer needs a real session id, so boost changes made before audio starts
                // wait for onAudioSessionIdChanged.
                if (player.audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
                    applyVoiceBoost(player.audioSessionId, updated.voiceBoostDb)
                }
            }
        }

        // Periodically save progress while playing.
        serviceScope.launch {
            // The loop stops when onDestroy cancels serviceScope.
            while (isActive) {
                delay(3000)
                if (player.isPlaying && shouldTrackProgress(player)) persistCurrentPosition(player, db)
            }
        }

        // The session activity opens MainActivity when the user taps the playback notification or
        // session UI.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        exoPlayer = player
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .build()
    }

    private fun shouldTrackProgress(player: ExoPlayer): Boolean {
        // A missing extra or category counts as trackable; YouTube items follow a user setting.
        return when (player.currentMediaItem?.mediaMetadata?.extras?.getString("media_category")) {
            "MUSIC" -> false
            "YOUTUBE" -> AudiobookDatabase.getInstance(this).settings.value.youtubeResumeEnabled
            else -> true
        }
    }

    private fun applyVoiceBoost(audioSessionId: Int, boostDb: Int) {
        // runCatching swallows failures from creating or releasing the effect, leaving playback
        // without boost.
        runCatching {
            loudnessEnhancer?.release()
            loudnessEnhancer = null
            if (boostDb > 0 && audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
                loudnessEnhancer = LoudnessEnhancer(audioSessionId).apply {
                    // LoudnessEnhancer takes its gain in millibels, so 6 dB becomes 600.
                    setTargetGain(boostDb * 100)
                    setEnabled(true)
                }
            }
        }
    }

    private fun persistCurrentPosition(player: ExoPlayer, db: AudiobookDatabase) {
        if (!shouldTrackProgress(player)) return
        val mediaItem = player.currentMediaItem ?: return
        val bookId = mediaItem.mediaMetadata.extras?.getString("book_id") ?: return
        // The index and position are clamped to non-negative values; an unknown duration becomes
        // -1.
        val index = player.currentMediaItemIndex.coerceAtLeast(0)
        val position = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: -1L
        // Duration is stored only for single-item books; for a multi-file book it is passed as -1,
        // since the player's duration covers only the current file.
        db.updatePlaybackProgress(bookId, index, position, if (player.mediaItemCount == 1) duration else -1L, player.playbackParameters.speed)
    }

    /**
     * Every controller gets the same session, or null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = exoPlayer
        if (player != null) {
            if (shouldTrackProgress(player)) persistCurrentPosition(player, AudiobookDatabase.getInstance(this))
            // The service stops itself only when paused or empty, so swiping the app away leaves
            // active playback running.
            if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
        }
    }

    override fun onDestroy() {
        // Progress is saved first, while the player can still report its position.
        exoPlayer?.let {
            if (shouldTrackProgress(it)) persistCurrentPosition(it, AudiobookDatabase.getInstance(this))
        }
        // The scope is cancelled before release so the loop and the collector cannot touch a
        // released player.
        serviceScope.cancel()
        runCatching { loudnessEnhancer?.release() }
        mediaSession?.run {
            // This is the session's player, which is the same ExoPlayer held in exoPlayer.
            player.release()
            release()
        }
        mediaSession = null
        exoPlayer = null
        super.onDestroy()
    }
}
