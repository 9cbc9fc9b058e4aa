package com.syrolin.audiobooks.cloud

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.m4b
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.wav
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.GoogleStandIn.Companion.driveId

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadRulesTest {
    /**
     * Supplies the files, the request log and the waiting used by every test here.
     */
    @get:Rule val host = Host()
    private lateinit var db: AudiobookDatabase
    private lateinit var offline: OfflineDownloadManager

    @Before fun setUp() {
        db = AudiobookDatabase.getInstance(ApplicationProvider.getApplicationContext())
        offline = OfflineDownloadManager(ApplicationProvider.getApplicationContext(), db, GoogleDriveClient(db))
        host.file("google/access_tokens.txt").writeText("tok\n")
        db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "Me", accessToken = "tok"))
    }

    private fun download(id: String, mime: String, vararg paths: String): List<BookTrack> {
        val book = Audiobook(id, id, "A", "acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "root", trackCount = paths.size)
        db.saveBookWithTracks(book, paths.mapIndexed { i, p -> BookTrack("$id-$i", id, i, p, "gdrive://acc/${driveId(p)}", mime) })
        offline.downloadBook(book)
        host.waitUntil { db.getBook(id)!!.isOfflineAvailable }
        return db.getTracksForBook(id)
    }
    /**
     * Counts only media downloads of that file (the "?alt=media" form), so metadata requests for
     * the same id are not counted.
     */
    private fun fetches(path: String) = host.server.requests().count { it.path.contains("${driveId(path)}?alt=media") }

    @Test
    fun aFinishedFileIsReusedAndAnUnfinishedPartFetchedAgain() {
        // A complete media_0.wav already in the book's folder must be kept without a fetch, while
        // the leftover media_1.wav.part must be fetched whole again and its .part file removed.
        wav(host.file("drive/B/1.wav")); val second = wav(host.file("drive/B/2.wav"), 1.0)
        val dir = File(offline.offlineRootDir, "b1").apply { mkdirs() }
        File(dir, "media_0.wav").writeText("kept")
        File(dir, "media_1.wav.part").writeText("half")
        val tracks = download("b1", "audio/wav", "B/1.wav", "B/2.wav")
        assertEquals(0, fetches("B/1.wav"))
        assertEquals(1, fetches("B/2.wav"))
        assertEquals("kept", File(tracks[0].localFilePath).readText())
        assertTrue(File(tracks[1].localFilePath).readBytes().contentEquals(second.readBytes()))
        assertFalse(File(dir, "media_1.wav.part").exists())
    }

    @Test
    fun aSingleM4bWithChaptersBecomesChapterRows() {
        // The chapters start at 0 and 30 000 ms, so the first row ends where the second starts and
        // the last row ends where the file ends, 90 000 ms here.
        host.file("drive/Book.m4b").writeBytes(m4b(0L to "Opening", 30_000L to "Middle"))
        val tracks = download("b2", "audio/mp4", "Book.m4b")
        assertEquals(listOf("Opening", "Middle"), tracks.map { it.title })
        assertEquals(listOf(0L to 30_000L, 30_000L to 90_000L), tracks.map { it.startOffsetMs to it.endOffsetMs })
        // Both chapter rows point at the one downloaded file.
        assertEquals(1, tracks.map { it.localFilePath }.filter { File(it).isFile }.toSet().size)
        // trackCount goes from the 1 it was saved with to 2, one per chapter row.
        assertEquals(2, db.getBook("b2")!!.trackCount)
    }

    @Test
    fun aSourceThatCannotBeFetchedLeavesTheBookOnline() {
        wav(host.file("drive/B/1.wav"))
        // The first track is fetchable and the second points at an unreachable http host, so the
        // job gets as far as one Drive fetch and then gives up.
        val book = Audiobook("b4", "b4", "A", "acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "root", trackCount = 2)
        db.saveBookWithTracks(book, listOf(BookTrack("b4-0", "b4", 0, "1", "gdrive://acc/${driveId("B/1.wav")}", "audio/wav"),
            BookTrack("b4-1", "b4", 1, "2", "http://example.invalid/2.wav", "audio/wav")))
        offline.downloadBook(book)
        // Waiting for the progress entry to disappear shows the job has ended, so the flag checked
        // next is final.
        host.waitUntil { fetches("B/1.wav") == 1 && offline.downloadProgress.value["b4"] == null }
        assertFalse(db.getBook("b4")!!.isOfflineAvailable)
    }

    @Test
    fun deletingDuringTheLastFileStopsItsTransferAndLeavesTheBookOnline() {
        // mkfifo creates a named pipe: opening it for writing blocks until the job opens it to
        // read. The supplyAsync call with a 10 s limit therefore also proves the job reached this
        // source.
        val fifo = host.file("picked/slow.wav")
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        val book = Audiobook("b5", "b5", "A", "local", CloudProviderType.GOOGLE_DRIVE_SAF, "root", trackCount = 1)
        db.saveBookWithTracks(book, listOf(BookTrack("b5-0", "b5", 0, "T", Uri.fromFile(fifo).toString(), "audio/wav")))
        offline.downloadBook(book)
        // the job opens the pipe as the source's reader; the test writes the file as slowly as it likes
        CompletableFuture.supplyAsync { FileOutputStream(fifo) }.get(10, TimeUnit.SECONDS).use { out ->
            out.write(ByteArray(65_536))
            // Deletion is made only once the manager reports half progress, so the transfer is
            // known to be mid-file.
            host.waitUntil { offline.downloadProgress.value["b5"] == 0.5f }
            offline.deleteOfflineCopy("b5")
            // Writing to a pipe whose reader has closed raises an IOException, so a failure within
            // these 64 writes of 64 KiB shows the job let go of the source.
            assertTrue("the reader went on", runCatching { repeat(64) { out.write(ByteArray(65_536)) } }.isFailure)
        }
        assertFalse(db.getBook("b5")!!.isOfflineAvailable)
    }

    @Test
    fun deletingAnOfflineCopyClearsPathsAndFlagsButALocalFolderStaysOffline() {
        // The playlist copy sits in offlineRootDir/<playlistId>/pl_media_0.wav. Deleting it must
        // remove that folder, blank the item's path and clear the playlist flag. A LOCAL_FOLDER
        // book loses its localFilePath but stays marked offline.
        val pl = db.createPlaylist("Mix", MediaCategory.MUSIC)
        val file = File(offline.offlineRootDir, "${pl.id}/pl_media_0.wav").apply { parentFile!!.mkdirs(); writeText("x") }
        db.addItemsToPlaylist(pl.id, listOf(PlaylistTrackItem("i0", pl.id, 0, "I0", remoteUri = "gdrive://acc/x", localFilePath = file.path)))
        db.markPlaylistOfflineStatus(pl.id, true)
        db.saveBookWithTracks(Audiobook("loc", "Local", "A", "local", CloudProviderType.LOCAL_FOLDER, "tree", isOfflineAvailable = true),
            listOf(BookTrack("loc-0", "loc", 0, "T", "content://tree/t", localFilePath = "/x/t.wav")))
        offline.deletePlaylistOfflineCopy(pl.id)
        offline.deleteOfflineCopy("loc")
        assertFalse(file.parentFile!!.exists())
        assertEquals("", db.getPlaylistItems(pl.id).single().localFilePath)
        assertFalse(db.getPlaylist(pl.id)!!.isOfflineAvailable)
        assertEquals("", db.getTracksForBook("loc").single().localFilePath)
        assertTrue(db.getBook("loc")!!.isOfflineAvailable)
    }
}
