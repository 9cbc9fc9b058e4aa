package com.syrolin.audiobooks.player

import android.media.AudioTrack
import android.os.Bundle
import android.os.SystemClock
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaCategory.AUDIOBOOK
import com.syrolin.audiobooks.model.MediaCategory.MUSIC
import com.syrolin.audiobooks.model.MediaCategory.YOUTUBE
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.wav
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import standin.GoogleStandIn

/**
 * The phone's audio output: it plays what ExoPlayer wrote at the track's sample rate as the looper
 * clock runs (Robolectric's own counts everything written as played at once).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The shadowed AudioTrack, used to read its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames counted as played, kept as a double so fractional frames from short steps are not
     * lost.
     */
    private var played = 0.0
    /**
     * The uptime at the previous call, used to measure how long has elapsed since then.
     */
    private var last = 0L
    /**
     * The play state seen at the previous call, so time is counted only between two calls that
     * both found the track playing.
     */
    private var wasPlaying = false

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        // At 8000 Hz, 20 ms between calls adds 160 frames. A call right after playback starts adds
        // nothing for the gap before it.
        if (playing && wasPlaying) played += (now - last) * track.sampleRate / 1000.0
        wasPlaying = playing
        last = now
        // The count is capped at what the base shadow reports, so it never runs ahead of the data
        // written.
        played = minOf(played, super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }
}

/** The app from MainActivity with the real playback service bound, and what playback tests share. */
abstract class PlaybackScreen {
    /**
     * Order 0 makes Host the outer rule, set up before the activity launches and torn down after
     * it.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These getters read the current activity and state on every use, so they always reflect the
     * latest value.
     */
    val vm get() = compose.activity.viewModel
    val db get() = vm.db
    /**
     * The !! throws if the controller has not connected yet.
     */
    val c get() = vm.mediaController!!
    val state get() = vm.playerState.value
    /** The service's own player. */
    val player get() = host.service.sessions.single().player

    /**
     * A collection of local WAVs of the given seconds (or chapter windows of one WAV), or of the given [uris];
     * titled "Book <id>".
     */
    fun book(id: String, vararg seconds: Double, category: MediaCategory = AUDIOBOOK, uris: List<String>? = null, chapters: Boolean = false): Audiobook {
        // With chapters, a single WAV of the summed length backs every track, and each track gets
        // a window of it.
        val whole = if (chapters) wav(host.file("local/$id/all.wav"), seconds.sum()).path else null
        val paths = uris ?: seconds.mapIndexed { i, s -> whole ?: wav(host.file("local/$id/$i.wav"), s).path }
        // For seconds 3.0 and 3.0 this gives [0, 3000, 6000], so track i covers starts[i] to
        // starts[i+1]. Without chapters, tracks start at 0 and end at -1.
        val starts = seconds.toList().runningFold(0L) { at, s -> at + (s * 1000).toLong() }
        db.saveBookWithTracks(
            Audiobook(id, "Book $id", "Author", "acc", CloudProviderType.LOCAL_FOLDER, "root", category),
            paths.mapIndexed { i, p ->
                BookTrack("$id-$i", id, i, "$id track $i", p, startOffsetMs = if (chapters) starts[i] else 0,
                    endOffsetMs = if (chapters) starts[i + 1] else -1, localFilePath = if (uris == null) p else "")
            }
        )
        return db.getBook(id)!!
    }

    /**
     * The item's file is both its remote URI and its local path.
     */
    fun trackItem(playlistId: String, index: Int, seconds: Double) = wav(host.file("local/$playlistId/$index.wav"), seconds).path
        .let { PlaylistTrackItem("$playlistId-$index", playlistId, index, "$playlistId item $index", remoteUri = it, localFilePath = it) }

    /** Advances the main looper's clock (which ExoPlayer's follows) by [ms]. */
    fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, its clock and the app's other threads until [done] holds. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The deadline is in wall time, while each pass moves the looper clock 20 ms. The 2 ms
        // sleep gives the app's other threads time to run, and check throws "timed out" at the
        // deadline.
        val end = Instant.now().toEpochMilli() + timeoutMs
        while (!done()) {
            check(Instant.now().toEpochMilli() < end) { "timed out" }
            run(20)
            Thread.sleep(2)
        }
    }

    /** A labelled button of the full sheet. */
    fun sub(label: String) = compose.onNode(hasText(label) and hasContentDescription(label)).performClick()
    fun click(text: String) = compose.onNodeWithText(text).performClick()
    fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Waits up to 5 s for the text to appear, failing if it does not.
     */
    fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    fun extras(i: Int): Bundle = c.getMediaItemAt(i).mediaMetadata.extras!!
    /**
     * Every node that can be set by SetProgress. The tests use the first as the seek bar and the
     * last as the voice boost slider.
     */
    fun sliders() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    /** Plays [b] as its card does (which opens the sheet) until it plays. */
    fun playFromCard(b: Audiobook) {
        compose.onAllNodesWithText(b.title).onFirst().performClick()
        until { state.sourceId == b.id && c.isPlaying }
    }

    fun pause() {
        vm.togglePlayPause()
        // Both the controller and the view model's state must show the pause before it counts.
        until { !c.isPlaying && !state.isPlaying }
    }
}

/**
 * The qualifiers fix the screen size, and the shadow paces audio output as described in
 * PacedAudioTrack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PacedAudioTrack::class])
class PlaybackJobsTest : PlaybackScreen() {
    private fun driveTracks(vararg seconds: Double): List<String> {
        host.file("google/access_tokens.txt").appendText("tok\n")
        db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "R", accessToken = "tok"))
        return seconds.mapIndexed { i, s -> wav(host.file("drive/B/$i.wav"), s); "gdrive://acc/" + GoogleStandIn.driveId("B/$i.wav") }
    }

    @Test
    fun j10PlayABookFromItsCardResumesAtItsSavedPlace() {
        // Progress is saved as track 1 at 1000 ms and 1.5x before playing, so play must start from
        // there.
        val b = book("b1", uris = driveTracks(1.0, 3.0))
        db.updatePlaybackProgress("b1", 1, 1000, speed = 1.5f)
        playFromCard(b)
        until { state.currentPositionMs > 1000 }
        compose.onNodeWithText("Queue").assertExists()
        assertEquals(listOf("b1", "AUDIOBOOK"), extras(1).let { listOf(it.getString("book_id"), it.getString("media_category")) })
        assertEquals(listOf(2, 1, 1.5f), listOf(c.mediaItemCount, c.currentMediaItemIndex, c.playbackParameters.speed))
        with(state) {
            assertEquals(listOf("Book b1", "b1 track 0", "b1 track 1"), listOf(title) + queue.map { it.title })
            assertEquals(listOf(1, 3000L, 1.5f, false, Player.REPEAT_MODE_OFF), listOf(currentTrackIndex, currentDurationMs, playbackSpeed, shuffleEnabled, repeatMode))
            assertTrue(isPlaying)
        }
        val media = host.server.requests().filter { "alt=media" in it.path }
        // All media requests must be for track 1 and carry the account's bearer token, so track 0
        // was never fetched.
        assertTrue(media.isNotEmpty() && media.all { GoogleStandIn.driveId("B/1.wav") in it.path && it.header("Authorization") == "Bearer tok" })
    }

    @Test
    fun j11PlayAllAndShuffleAllMusic() {
        // Two music books with two and one tracks make up the three queue items of "Play all".
        book("m1", 1.0, 1.0, category = MUSIC); book("m2", 1.0, category = MUSIC)
        click("Music"); click("Play all")
        until { c.isPlaying }
        assertEquals(listOf(3, false), listOf(c.mediaItemCount, c.shuffleModeEnabled))
        assertEquals(listOf(AudiobookViewModel.ALL_MUSIC_ID, "MUSIC"), extras(2).let { listOf(it.getString("book_id"), it.getString("media_category")) })
        assertEquals("Tất cả nhạc", state.title)
        // The Shuffle that has text but no content description is the one next to Play all, not
        // the sheet's shuffle icon.
        compose.onNode(hasText("Shuffle") and !hasContentDescription("Shuffle")).performClick()
        until { c.shuffleModeEnabled && state.shuffleEnabled && c.isPlaying }
        assertEquals(3, c.mediaItemCount)
    }

    @Test
    fun j12PlayAPlaylistRecordingItsProgressThenShuffleOne() {
        val road = db.createPlaylist("Road", AUDIOBOOK)
        // Playing Road until its second item passes 300 ms and then pausing must save index 1 with
        // a position in the playlist row.
        db.addItemsToPlaylist(road.id, listOf(trackItem(road.id, 0, 1.0), trackItem(road.id, 1, 2.0)))
        click("Playlists 1"); click("Road")
        until { c.currentMediaItemIndex == 1 && c.currentPosition > 300 }
        pause()
        assertEquals(road.id, extras(0).getString("book_id"))
        until { db.getPlaylist(road.id)!!.let { it.currentTrackIndex == 1 && it.currentPositionMs > 0 } }

        val mix = db.createPlaylist("Mix", MUSIC)
        db.addItemsToPlaylist(mix.id, listOf(trackItem(mix.id, 0, 1.0), trackItem(mix.id, 1, 1.0)))
        // The music tab's playlist shuffle button must start Mix with shuffle already on.
        click("Music"); click("Playlists 1"); tap("Shuffle")
        until { state.sourceId == mix.id && c.isPlaying }
        assertTrue(c.shuffleModeEnabled)
    }

    @Test
    fun j13MiniBarPlayPausePreviousNextAndOpenTheSheet() {
        vm.playBook(book("m1", 3.0, 3.0, category = MUSIC))
        until { c.isPlaying }
        tap("Next"); until { c.currentMediaItemIndex == 1 && state.currentTrackIndex == 1 }
        tap("Previous"); until { c.currentMediaItemIndex == 0 && c.isPlaying }
        // The mini bar's play and pause control is the clickable node beside Next that is not
        // Previous.
        compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription("Next")) and !hasContentDescription("Previous")).performClick()
        until { !c.playWhenReady && !state.isPlaying }
        // The sheet is closed at this point, so "Queue" is absent until the title line opens it.
        compose.onAllNodesWithText("Queue").assertCountEquals(0)
        click("Music • Book m1")
        shows("Queue")
    }

    @Test
    fun j14SheetSeeksSkipsJumpsAndSetsSpeedAndVoiceBoost() {
        // Rewinds are 1 s and forwards 2 s, which gives the positions checked below.
        vm.updateSettings { it.copy(rewindSeconds = 1, forwardSeconds = 2) }
        playFromCard(book("b1", 3.0, 3.0, chapters = true))
        pause()
        // The first chapter window is 3000 ms, so 0.25 of it is 750 ms. Forward then gives 2750,
        // Rewind 1750, and "Rewind 1 s" 750 again.
        sliders().onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        until { c.currentPosition == 750L && db.getBook("b1")!!.currentPositionMs == 750L }
        tap("Forward"); until { c.currentPosition == 2750L }
        tap("Rewind"); until { c.currentPosition == 1750L }
        tap("Rewind 1 s"); until { c.currentPosition == 750L && state.currentPositionMs == 750L }
        sub("Queue"); click("b1 track 1")
        // The chapter track reports its 3000 ms window as its duration, not the 6 s file.
        until { c.currentMediaItemIndex == 1 && c.isPlaying && c.duration == 3000L }
        sub("1.0x"); click("1.5x")
        until { c.playbackParameters.speed == 1.5f && db.getBook("b1")!!.playbackSpeed == 1.5f }
        // The value 6 on the last slider sets voiceBoostDb to 6.
        sliders().onLast().performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        until { vm.settings.value.voiceBoostDb == 6 }
        shows("Voice Boost: +6 dB")
    }

    @Test
    fun j14SheetShuffleRepeatPreviousNextAndYouTubeResume() {
        book("m1", 3.0, 3.0, category = MUSIC)
        click("Music"); playFromCard(db.getBook("m1")!!)
        pause()
        // The sheet's Next and Previous are the last of their matching nodes, with the mini bar's
        // coming first.
        compose.onAllNodesWithContentDescription("Next").onLast().performClick()
        until { c.currentMediaItemIndex == 1 }
        compose.onAllNodesWithContentDescription("Previous").onLast().performClick()
        until { c.currentMediaItemIndex == 0 }
        sub("Shuffle")
        until { c.shuffleModeEnabled && state.shuffleEnabled }
        // Each press of Repeat moves through ALL, ONE and OFF in that order, and both controller
        // and state must agree.
        listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF).forEach { mode ->
            sub("Repeat"); until { c.repeatMode == mode && state.repeatMode == mode }
        }

        vm.playBook(book("y1", 3.0, category = YOUTUBE))
        until { state.sourceId == "y1" && c.isPlaying }
        // A YOUTUBE item shows no Previous buttons until Resume is pressed. After that both appear
        // and youtubeResumeEnabled becomes false.
        compose.onAllNodesWithContentDescription("Previous").assertCountEquals(0)
        sub("Resume")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Previous").fetchSemanticsNodes().size == 2 }
        assertFalse(vm.settings.value.youtubeResumeEnabled)
    }

    @Test
    fun j15BookmarkAddListJumpAndDelete() {
        val b1 = book("b1", 1.0, 3.0)
        playFromCard(b1)
        vm.jumpToTrack(1); until { c.currentMediaItemIndex == 1 && c.currentPosition > 500 }
        pause()
        // The sheet's bookmark dialog (a multi-line text field in an AlertDialog) never settles under
        // Robolectric; its Save makes this call with the note typed.
        vm.addBookmarkForActiveItem(" the duel ")
        until { db.bookmarks.value.isNotEmpty() }
        // The bookmark takes the paused controller position, so it matches c.currentPosition
        // exactly.
        db.bookmarks.value.single().let { assertEquals(listOf("b1", 1, c.currentPosition, "the duel"), listOf(it.bookId, it.trackIndex, it.positionMs, it.note)) }
        shows("Bookmark (1)")

        vm.playBook(book("b2", 3.0))
        until { state.sourceId == "b2" && c.isPlaying }
        // Opening the bookmark from another book must switch back to b1, track 1, at or after the
        // saved position.
        click("Bookmarks 1"); click("the duel")
        until { state.sourceId == "b1" && c.currentMediaItemIndex == 1 && c.isPlaying }
        assertTrue(c.currentPosition >= db.bookmarks.value.single().positionMs)
        click("Delete")
        until { db.bookmarks.value.isEmpty() }
    }

    @Test
    fun j16SleepTimerCountsDownFadesCancelsAndStopsAtEndOfChapter() {
        playFromCard(book("b1", 2.0, 3.0))
        // 15 min is 900 s, so after 3 s of looper time the remaining time must be 896 to 898.
        sub("Sleep"); click("15 min")
        run(3_000)
        assertTrue(vm.sleepTimer.value.remainingSeconds in 896..898)
        while (vm.sleepTimer.value.remainingSeconds > 3) run(1_000)
        // Volume 0.6 at 3 s left shows the fade-out has begun, and cancelling the timer must
        // restore volume 1.
        assertEquals(listOf(3, 0.6f), listOf(vm.sleepTimer.value.remainingSeconds, c.volume))
        sub("Sleep"); click("Cancel timer")
        assertEquals(listOf(false, 1f), listOf(vm.sleepTimer.value.isActive, c.volume))

        vm.jumpToTrack(0); until { c.isPlaying }
        sub("Sleep"); click("End of chapter")
        // "End of chapter" lets track 0 finish and pauses as track 1 comes up, then clears the
        // timer.
        until { c.currentMediaItemIndex == 1 && !c.playWhenReady }
        assertFalse(vm.sleepTimer.value.isActive)
        shows("Đã tạm dừng khi kết thúc chương/bài (Hẹn giờ).")
    }

    @Test
    fun j17ServiceResolvesDriveAndWebDavWithAuthSavesAndFinishes() {
        // The owned account begins with the stored token "old" plus a refresh token and client.
        // The shared account uses API key k1, and the WebDAV account needs basic credentials.
        host.file("google/clients.txt").writeText("cid sec\n")
        host.file("google/refresh_tokens.txt").writeText("rt cid\n")
        host.file("google/access_tokens.txt").writeText("old 1000\n")
        db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "R", accessToken = "old", refreshToken = "rt", clientId = "cid", clientSecret = "sec"))
        wav(host.file("drive/B/0.wav"), 1.0); wav(host.file("drive/S/2.wav"), 1.0)
        host.file("google/api_keys.txt").writeText("k1\n"); host.file("google/shared.txt").writeText("S\n")
        db.upsertAccount(CloudAccount("sh", CloudProviderType.GOOGLE_DRIVE_SHARED, "S", apiKey = "k1"))
        val dav = host.file("dav/x").parentFile!!.also { wav(File(it, "1.wav"), 1.0) }
        val url = host.startWebDav(dav, "u", "p")
        db.upsertAccount(CloudAccount("wd", CloudProviderType.WEBDAV, "NAS", baseUrl = url, username = "u", password = "p"))
        vm.updateSettings { it.copy(skipSilence = true) }
        playFromCard(book("b1", uris = listOf("gdrive://acc/" + GoogleStandIn.driveId("B/0.wav"), "webdav://wd/$url/1.wav", "gdrive://sh/" + GoogleStandIn.driveId("S/2.wav"))))
        // Playing all three sources to the end must leave the book finished with its index on the
        // last track.
        until(20_000) { db.getBook("b1")!!.isFinished }
        assertEquals(2, db.getBook("b1")!!.currentTrackIndex)
        // Shared-drive media requests carry key=k1 and no Authorization header.
        val (shared, owned) = host.server.requests().filter { "alt=media" in it.path }.partition { "key=k1" in it.path }
        assertTrue(shared.isNotEmpty() && shared.all { it.header("Authorization") == null })
        val auth = owned.map { it.header("Authorization") }
        // The first owned request uses "Bearer old" and every later one a different token, after
        // exactly one /token request.
        assertEquals("Bearer old", auth.first())
        assertTrue(auth.size > 1 && auth.drop(1).all { it != null && it != "Bearer old" })
        assertEquals(1, host.server.requests().count { it.path.startsWith("/token") })
        // The skipSilence setting must reach the service's ExoPlayer.
        assertTrue((player as ExoPlayer).skipSilenceEnabled)
    }
}
