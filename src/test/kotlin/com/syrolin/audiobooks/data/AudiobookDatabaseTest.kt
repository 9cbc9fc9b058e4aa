package com.syrolin.audiobooks.data

import androidx.test.core.app.ApplicationProvider
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudProviderType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudiobookDatabaseTest {
    @Test
    fun savingABookAgainKeepsResumeState() {
        val db = AudiobookDatabase.getInstance(ApplicationProvider.getApplicationContext())
        val book = Audiobook("b1", "Book", "A", "acc", CloudProviderType.LOCAL_FOLDER, "root")
        val tracks = (0..2).map { BookTrack("t$it", "b1", it, "T$it", "file:///t$it.wav") }
        db.saveBookWithTracks(book, tracks)
        db.updatePlaybackProgress("b1", 2, 5_000L)
        db.saveBookWithTracks(book, tracks.take(2))
        val saved = db.getBook("b1")!!
        assertEquals(1, saved.currentTrackIndex)
        assertEquals(5_000L, saved.currentPositionMs)
    }
}
