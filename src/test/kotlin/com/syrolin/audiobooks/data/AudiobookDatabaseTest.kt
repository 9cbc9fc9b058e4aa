/*
 * Tests AudiobookDatabase's rules for saving books and playlists. Resume state, finished flags and
 * local files must survive re-saving a book. Progress is recorded only for categories that resume,
 * and may be clamped. Marking finished or unfinished moves the saved place, playlist indexes are
 * renumbered, and a full backup round-trips. Each test works on freshDatabase, and the helpers
 * build books and numbered tracks so each test states only the fields it checks.
 */
package com.syrolin.audiobooks.data

import com.syrolin.audiobooks.freshDatabase
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.PlaylistTrackItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudiobookDatabaseTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshDatabase.
     */
    private val db = freshDatabase()

    private fun book(id: String, category: MediaCategory = MediaCategory.AUDIOBOOK) =
        Audiobook(id, "Book $id", "A", "acc", CloudProviderType.LOCAL_FOLDER, "root", category = category)

    /**
     * Track ids are "<bookId>-t<index>", so re-saving with other ids shows that carried state
     * follows the index, not the id.
     */
    private fun tracks(bookId: String, n: Int) =
        (0 until n).map { BookTrack("$bookId-t$it", bookId, it, "T$it", "file:///$bookId/$it.wav") }

    @Test
    fun savingAgainKeepsResumeStateFinishedFlagsAndLocalFilesByIndex() {
        db.saveBookWithTracks(book("b1"), tracks("b1", 3))
        db.updatePlaybackProgress("b1", 2, 5_000L, speed = 1.5f)
        db.markTrackLocalFile("b1-t1", "/offline/1.wav")
        db.saveBookWithTracks(book("b1"), tracks("b1", 3).map { if (it.index == 0) it.copy(isFinished = true) else it }
            .map { it.copy(id = "new-${it.index}") }.take(2))
        db.saveBookWithTracks(book("b1"), tracks("b1", 2).map { it.copy(id = "again-${it.index}") })
        val saved = db.getBook("b1")!!
        assertEquals(1, saved.currentTrackIndex)
        assertEquals(5_000L, saved.currentPositionMs)
        assertEquals(1.5f, saved.playbackSpeed)
        val t = db.getTracksForBook("b1")
        assertTrue(t[0].isFinished)
        assertEquals("/offline/1.wav", t[1].localFilePath)
    }

    @Test
    fun progressForBooksPlaylistsAndNonResumingCategories() {
        db.saveBookWithTracks(book("b1"), tracks("b1", 3))
        db.saveBookWithTracks(book("m1", MediaCategory.MUSIC), tracks("m1", 3))
        // The negative position -40 is stored as 0, while the total duration given with it is
        // saved.
        db.updatePlaybackProgress("b1", 1, -40L, totalDurationMs = 9_000L)
        // A MUSIC book does not keep its place, as index 0 below shows, but lastPlayedAt is still
        // set.
        db.updatePlaybackProgress("m1", 2, 7_000L)
        assertEquals(1, db.getBook("b1")!!.currentTrackIndex)
        assertEquals(0L, db.getBook("b1")!!.currentPositionMs)
        assertEquals(9_000L, db.getBook("b1")!!.totalDurationMs)
        assertEquals(0, db.getBook("m1")!!.currentTrackIndex)
        assertTrue(db.getBook("m1")!!.lastPlayedAt > 0)

        db.saveBookWithTracks(book("y1", MediaCategory.YOUTUBE), tracks("y1", 1))
        db.updatePlaybackProgress("y1", 0, 8_000L)
        assertEquals(8_000L, db.getBook("y1")!!.currentPositionMs)
        // With YouTube resume turned off, the next progress call stores 0 rather than 9000.
        db.saveSettings(db.settings.value.copy(youtubeResumeEnabled = false))
        db.updatePlaybackProgress("y1", 0, 9_000L)
        assertEquals(0L, db.getBook("y1")!!.currentPositionMs)

        // Blank or empty names get a default, and the audiobook playlist's is checked here.
        val books = db.createPlaylist(" ", MediaCategory.AUDIOBOOK)
        val music = db.createPlaylist("", MediaCategory.MUSIC)
        assertEquals("Playlist Sách", books.name)
        // The same rule applies to playlists: the AUDIOBOOK one keeps track 3 at 4000 ms, and the
        // MUSIC one only gets lastPlayedAt.
        db.updatePlaybackProgress(books.id, 3, 4_000L)
        db.updatePlaybackProgress(music.id, 3, 4_000L)
        assertEquals(3, db.getPlaylist(books.id)!!.currentTrackIndex)
        assertEquals(4_000L, db.getPlaylist(books.id)!!.currentPositionMs)
        assertEquals(0, db.getPlaylist(music.id)!!.currentTrackIndex)
        assertTrue(db.getPlaylist(music.id)!!.lastPlayedAt > 0)
    }

    @Test
    fun markingUnfinishedRewindsAndFinishedKeepsPosition() {
        db.saveBookWithTracks(book("b1"), tracks("b1", 3))
        db.updatePlaybackProgress("b1", 2, 3_000L)
        // Marking finished leaves the place at track 2, while marking unfinished resets it to
        // track 0 at 0 ms.
        db.markBookFinished("b1", true)
        assertTrue(db.getBook("b1")!!.isFinished)
        assertEquals(2, db.getBook("b1")!!.currentTrackIndex)
        db.markBookFinished("b1", false)
        assertFalse(db.getBook("b1")!!.isFinished)
        assertEquals(0, db.getBook("b1")!!.currentTrackIndex)
        assertEquals(0L, db.getBook("b1")!!.currentPositionMs)
    }

    @Test
    fun playlistAddAndRemoveKeepIndexesContiguous() {
        val pl = db.createPlaylist("Mix", MediaCategory.MUSIC)
        // Every item is given index 9, so the contiguous 0, 1, 2 checked below comes from the
        // database renumbering.
        db.addItemsToPlaylist(pl.id, (0..2).map { PlaylistTrackItem("i$it", pl.id, 9, "I$it", remoteUri = "u$it") })
        db.removePlaylistItem(pl.id, "i1")
        // An item with an empty id is still added, placed after the existing ones.
        db.addItemsToPlaylist(pl.id, listOf(PlaylistTrackItem("", pl.id, 0, "New", remoteUri = "u9")))
        val items = db.getPlaylistItems(pl.id)
        assertEquals(listOf("I0", "I2", "New"), items.map { it.title })
        assertEquals(listOf(0, 1, 2), items.map { it.index })
        assertEquals(3, db.getPlaylist(pl.id)!!.itemCount)
    }

    @Test
    fun fullBackupExportThenImportRestoresEverything() {
        db.saveBookWithTracks(book("b1"), tracks("b1", 2))
        db.updatePlaybackProgress("b1", 1, 2_500L)
        val pl = db.createPlaylist("Mix", MediaCategory.MUSIC)
        db.addItemsToPlaylist(pl.id, listOf(PlaylistTrackItem("i0", pl.id, 0, "I0", remoteUri = "u0")))
        db.addBookmark(Bookmark("bm1", "b1", "Book b1", 1, "T1", 2_000L, "note"))
        db.saveSettings(db.settings.value.copy(rewindSeconds = 42))
        val backup = db.exportFullBackupJson()

        val restored = freshDatabase()
        // The restored database has these entries removed and rewindSeconds set to 10 before the
        // import, so each value checked afterwards must come from the backup.
        restored.deleteBook("b1")
        restored.deletePlaylist(pl.id)
        restored.deleteBookmark("bm1")
        restored.saveSettings(restored.settings.value.copy(rewindSeconds = 10))
        restored.importFullBackupJson(backup)

        assertEquals(2_500L, restored.getBook("b1")!!.currentPositionMs)
        assertEquals(2, restored.getTracksForBook("b1").size)
        assertEquals(listOf("I0"), restored.getPlaylistItems(pl.id).map { it.title })
        assertEquals("note", restored.bookmarks.value.single().note)
        assertEquals(42, restored.settings.value.rewindSeconds)
    }
}
