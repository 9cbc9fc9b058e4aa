/*
 * Drives playback of small test books through the view model and checks the rules the playback
 * service applies: how far it rewinds after a pause, what progress it saves for each category,
 * which items it marks finished, and how the sleep timer fades and stops. Each test builds books
 * with book and starts them with play. It then polls with until rather than sleeping, so every
 * assertion sees the state reached after the asynchronous player work.
 */
package com.syrolin.audiobooks.player

import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.syrolin.audiobooks.model.MediaCategory.MUSIC
import com.syrolin.audiobooks.model.MediaCategory.YOUTUBE
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PacedAudioTrack::class])
class PlaybackRulesTest : PlaybackScreen() {
    /**
     * Blocks until state reports this id as its source and c reports playing, so callers never act
     * on an item that was loaded earlier.
     */
    private fun play(id: String) {
        vm.playBook(db.getBook(id)!!)
        until { state.sourceId == id && c.isPlaying }
    }

    @Test
    fun smartRewindAfterPausesOver30sOver5MinAndOver1h() {
        book("b1", 12.0)
        play("b1")
        // Each pair maps a pause length to the expected rewind. 29 s gives none, just over 30 s
        // gives 1.5 s, just over 5 min gives 4 s and just over 1 h gives 10 s, so each entry sits
        // right beside a threshold.
        mapOf(29_000L to 0L, 31_000L to 1_500L, 301_000L to 4_000L, 3_601_000L to 10_000L).forEach { (pauseMs, rewindMs) ->
            pause()
            // Seeking after the pause fixes the start point, so the expected resume position is 11
            // 000 minus the rewind; for 301 000 ms that is 7 000.
            vm.seekToPositionMs(11_000)
            until { c.currentPosition == 11_000L }
            // The pause began [pauseMs] ago by the wall clock, which the service reads.
            AudiobookPlaybackService::class.java.getDeclaredField("lastPausedTimestampMs").apply { isAccessible = true }
                .setLong(host.service, System.currentTimeMillis() - pauseMs)
            vm.togglePlayPause()
            until { player.isPlaying }
            // The 0..300 ms window allows for playback moving on between the resume and this read.
            // It rejects any position earlier than the expected point or more than 300 ms after
            // it.
            assertTrue("$pauseMs: ${player.currentPosition}", player.currentPosition - (11_000L - rewindMs) in 0L..300L)
        }
    }

    @Test
    fun progressKeepsTheDurationOfSingleItemListsOnlyAndNothingForNonResumingCategories() {
        book("one", 4.0); book("two", 1.0, 2.0); book("m1", 1.0, 2.0, category = MUSIC); book("y1", 1.0, 2.0, category = YOUTUBE)
        vm.updateSettings { it.copy(youtubeResumeEnabled = false) }
        for (id in listOf("one", "two", "m1", "y1")) {
            play(id)
            // Jumping to the last item makes the saved track index show whether the list position
            // is kept. The two-item book saves 1, while the MUSIC and YOUTUBE items save 0.
            vm.jumpToTrack(c.mediaItemCount - 1)
            until { c.currentPosition > 500 }
            // While it plays, the service saves every few seconds.
            if (id == "one") until { c.isPlaying && db.getBook(id)!!.currentPositionMs > 0 }
            pause()
        }
        // Returns the saved track index, whether any position was saved, and the saved total
        // duration. Only the single-item list keeps a duration (4000 for its 4.0 entry). MUSIC,
        // and YOUTUBE with resume turned off, keep neither index nor position.
        fun saved(id: String) = db.getBook(id)!!.let { listOf(it.currentTrackIndex, it.currentPositionMs > 0, it.totalDurationMs) }
        assertEquals(listOf(0, true, 4000L), saved("one"))
        assertEquals(listOf(1, true, 0L), saved("two"))
        assertEquals(listOf(0, false, 0L), saved("m1"))
        assertEquals(listOf(0, false, 0L), saved("y1"))
    }

    @Test
    fun onlyResumingItemsAreMarkedFinishedAtTheirEndAndAFinishedBookRestarts() {
        book("b1", 1.0, 1.0); book("m1", 1.0, category = MUSIC); book("y1", 1.0, category = YOUTUBE)
        for (id in listOf("m1", "y1", "b1")) {
            play(id)
            until { c.playbackState == Player.STATE_ENDED }
        }
        assertEquals(listOf(false, true, true), listOf("m1", "y1", "b1").map { db.getBook(it)!!.isFinished })
        // Playing the book again after it finished starts it at its first item, not at its end.
        play("b1")
        assertEquals(0, c.currentMediaItemIndex)
    }

    @Test
    fun sleepFadesTheLastFiveSecondsThenPausesAndEndOfTrackWaitsForAnAutomaticChange() {
        book("b1", 3.0, 3.0)
        play("b1")
        // The countdown gets 6 seconds. It runs in the view model's scope, so the test can advance
        // it with run.
        vm.viewModelScope.launch { vm.runSleepCountdown(this, 6) }
        // One second passes before each sample. The first sample still reads full volume because
        // the fade covers only the last five seconds, then volume drops by 0.2 each second.
        val volumes = (1..5).map { run(1_000); c.volume }
        assertEquals(listOf(1f, 0.8f, 0.6f, 0.4f, 0.2f), volumes)
        assertTrue(c.playWhenReady)
        run(1_000)
        // At the sixth second playback stops, the volume is back at 1 and the timer is no longer
        // active.
        assertEquals(listOf(false, 1f, false), listOf(c.playWhenReady, c.volume, vm.sleepTimer.value.isActive))
        shows("Đã tự động dừng phát theo Hẹn giờ.")

        vm.jumpToTrack(0)
        until { c.isPlaying }
        vm.startSleepTimerEndOfTrack()
        // The listener is built directly and fed transitions by hand, so the test chooses the
        // reason for each change rather than the player.
        val listener = MediaControllerListener(vm, c)
        // Seek, repeat and playlist-change transitions must leave an end-of-track timer running.
        // Only REASON_AUTO pauses playback and clears the timer.
        listOf(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
            .forEach { listener.onMediaItemTransition(null, it) }
        assertTrue(c.playWhenReady && vm.sleepTimer.value.stopAtEndOfTrack)
        listener.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO)
        assertFalse(c.playWhenReady || vm.sleepTimer.value.isActive)
    }
}
