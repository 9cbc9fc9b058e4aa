/*
 * Runs the library screen of MainActivity through playlist and book jobs: creating playlists,
 * adding tracks to them, inspecting, trimming and deleting them, marking a book finished, deleting
 * a book, and downloading offline copies. Each test saves rows straight into the view model's
 * database, acts on the UI by its visible text, then checks both the screen and the stored rows.
 * On-screen text is waited for with shows and gone. Changes made by background work are waited for
 * with await, which also waits until the view model's jobs and any compose work on other threads
 * have ended.
 */
package com.syrolin.audiobooks.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.PlaylistTrackItem
import com.syrolin.audiobooks.wav
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.GoogleStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a dialog holding a text field never gets idle under Robolectric (robolectric issue 8460).
@Config(qualifiers = "w320dp-h891dp")
class LibraryJobsTest {
    /**
     * Order 0 makes Host the outer rule, so it is set up before the compose rule launches the
     * activity and torn down after it.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, so the activity is read on each use: when the test instance is built, the
     * compose rule has not launched it yet.
     */
    private val vm get() = compose.activity.viewModel
    private val db get() = vm.db

    /**
     * Saves a Google Drive book with one track per URI, indexed from 0 and titled from 1;
     * book("b1", "Dune", u1, u2) stores tracks b1-0 "Dune 1" and b1-1 "Dune 2" with trackCount 2.
     */
    private fun book(id: String, title: String, vararg uris: String) =
        db.saveBookWithTracks(Audiobook(id, title, "Author", "acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "root", trackCount = uris.size),
            uris.mapIndexed { i, u -> BookTrack("$id-$i", id, i, "$title ${i + 1}", u, "audio/wav") })
    private fun playlist(name: String, vararg titles: String) = vm.createPlaylist(name, MediaCategory.AUDIOBOOK).also { pl ->
        db.addItemsToPlaylist(pl.id, titles.map { PlaylistTrackItem("", pl.id, 0, it, remoteUri = "gdrive://acc/$it") })
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The second argument turns on substring matching; both waits fail after 5 seconds.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }
    /**
     * Used inside an open add-to-playlist dialog: it makes a playlist from the typed name and
     * waits until the database holds it with exactly one item, so each caller must be adding a
     * single track.
     */
    private fun createAndAdd(name: String) {
        compose.onNodeWithText("New playlist name").performTextInput(name)
        click("Create & add")
        await { db.playlists.value.any { it.name == name && it.itemCount == 1 } }
    }

    /**
     * Waits, without running the screen, until [done] holds and the app's background work is over. Under the compose
     * test rule a flow set on an IO thread recomposes on that thread, which must not overlap a frame of the test's own.
     */
    private fun await(done: () -> Boolean) {
        // The whole wait has a ten-second deadline, after which check throws
        // IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        var calm = 0
        // Three polls in a row, 20 ms apart, must each find the condition true, no other thread
        // running androidx.compose code, and no active child job in viewModelScope; any failing
        // poll resets calm to 0.
        while (calm < 3) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // A thread counts as composing when any frame of its stack belongs to an
            // androidx.compose class; the test's own thread is left out.
            val composing = Thread.getAllStackTraces().any { (t, st) -> t !== Thread.currentThread() && st.any { it.className.startsWith("androidx.compose") } }
            calm = if (done() && !composing && vm.viewModelScope.coroutineContext.job.children.none { it.isActive }) calm + 1 else 0
        }
    }
    private fun items(name: String) = db.getPlaylistItems(db.playlists.value.single { it.name == name }.id)
    /** The card's ⋮ button: the last clickable inside a node showing [card] (a resume card may come first). */
    private fun menu(card: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(card))).onLast().performClick()

    @Test
    fun j20CreatePlaylistsAndCreateAndAddABookACloudFileAndAYouTubeResult() {
        click("New playlist")
        // The name is typed with spaces around it; the card shows it trimmed, and the header count
        // reads 1.
        compose.onNodeWithText("Playlist name").performTextInput(" Road Trip ")
        click("Create")
        shows("Playlists 1")
        compose.onNodeWithText("Road Trip").assertExists()
        // A blank name falls back to a default taken from the category; for MUSIC it is the
        // asserted text.
        assertEquals("Playlist Nhạc", vm.createPlaylist(" ", MediaCategory.MUSIC).name)

        book("b1", "Dune", "gdrive://acc/f1")
        // The tab label carries the count of the one saved book.
        click("All 1")
        menu("Dune"); click("Thêm vào Playlist")
        compose.onNodeWithText("+ Road Trip").assertExists()
        createAndAdd("Desert")

        // With a token file and audio under drive/, clicking the account's row opens the explorer,
        // which is awaited until it lists items.
        host.file("google/access_tokens.txt").writeText("tok\n")
        wav(host.file("drive/Song.wav"))
        db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "Me", "me@example.com", accessToken = "tok"))
        click("me@example.com")
        await { vm.explorer.value.items.isNotEmpty() }
        compose.onNodeWithContentDescription("Thêm vào Playlist").performClick()
        createAndAdd("From Drive")

        // A metadata JSON and an audio file share the name talkOne_001; the search "morning" finds
        // the title Morning Talk, and "+" adds that result.
        host.file("youtube/videos/talkOne_001.json").writeText("""{"title":"Morning Talk","uploader":"Host"}""")
        wav(host.file("youtube/videos/talkOne_001.wav"))
        click("YouTube")
        compose.onNodeWithText("Search YouTube or paste a link").performTextInput("morning")
        click("Go")
        await { vm.ytSearchResults.value.isNotEmpty() }
        compose.onNodeWithText("Morning Talk").assertExists()
        click("+")
        createAndAdd("Talks")
        assertEquals(listOf("gdrive://acc/f1"), items("Desert").map { it.remoteUri })
        assertEquals(listOf("gdrive://acc/${GoogleStandIn.driveId("Song.wav")}"), items("From Drive").map { it.remoteUri })
        assertEquals(listOf("yt://talkOne_001"), items("Talks").map { it.remoteUri })
    }

    @Test
    fun j21AddABookToAPlaylistCopiesItsTracksInOrder() {
        // Mix already holds one item, so the book's three tracks must go after it.
        val pl = playlist("Mix", "Intro")
        book("b1", "Dune", "gdrive://acc/f1", "gdrive://acc/f2", "gdrive://acc/f3")
        menu("Dune"); click("Thêm vào Playlist"); click("+ Mix")
        await { db.getPlaylistItems(pl.id).size == 4 }
        shows("Đã thêm 3 mục vào Playlist!")
        val items = db.getPlaylistItems(pl.id)
        // The tracks are appended in book order and numbered on from the existing item, 0 to 3,
        // and each keeps its track's remote URI.
        assertEquals(listOf("Intro", "Dune 1", "Dune 2", "Dune 3"), items.map { it.title })
        assertEquals(listOf(0, 1, 2, 3), items.map { it.index })
        assertEquals("gdrive://acc/f3", items[3].remoteUri)
    }

    @Test
    fun j22InspectAPlaylistAndRemoveATrack() {
        val pl = playlist("Mix", "A", "B", "C")
        // The menu's Tracks entry is the last node with that text; the dialog header then shows
        // the name and the item count.
        menu("Mix"); compose.onAllNodesWithText("Tracks").onLast().performClick()
        shows("Mix · 3")
        // Index 1 is the Remove button on the second row, B.
        compose.onAllNodesWithText("Remove")[1].performClick()
        shows("Mix · 2")
        compose.onAllNodesWithText("B").assertCountEquals(0)
        // The remaining items are renumbered without a gap: C moves from index 2 to 1.
        assertEquals(listOf("A" to 0, "C" to 1), db.getPlaylistItems(pl.id).map { it.title to it.index })
    }

    @Test
    fun j23DeleteAPlaylistWithItsItems() {
        val pl = playlist("Mix", "A", "B")
        menu("Mix"); click("Delete playlist")
        await { db.getPlaylist(pl.id) == null }
        gone("Mix")
        assertTrue(db.getPlaylistItems(pl.id).isEmpty())
    }

    @Test
    fun j24MarkFinishedThenUnfinishedRewinds() {
        book("b1", "Dune", "gdrive://acc/f1", "gdrive://acc/f2")
        // Track index 1 at 65,000 ms shows on the resume card as track 2 at 01:05, so the card
        // numbers tracks from 1.
        db.updatePlaybackProgress("b1", 1, 65_000L)
        shows("Resume: Chương 2 • 01:05")
        menu("Dune"); click("Đánh dấu đã nghe xong")
        await { db.getBook("b1")!!.isFinished }
        // Marking the book unfinished rewinds it to track 0 at 0 ms, which also removes the resume
        // card.
        menu("Dune"); click("Đánh dấu chưa nghe xong")
        await { !db.getBook("b1")!!.isFinished }
        gone("Resume: Chương 2 • 01:05")
        val b = db.getBook("b1")!!
        assertFalse(b.isFinished)
        assertEquals(0 to 0L, b.currentTrackIndex to b.currentPositionMs)
    }

    @Test
    fun j25DeleteABookWithTracksAndBookmarks() {
        book("b1", "Dune", "gdrive://acc/f1", "gdrive://acc/f2")
        // This bookmark sits on track 1 at 2,000 ms, and deleting the book must remove it along
        // with the tracks.
        db.addBookmark(Bookmark("bm1", "b1", "Dune", 1, "Dune 2", 2_000L, "here"))
        menu("Dune"); click("Xóa")
        await { db.getTracksForBook("b1").isEmpty() }
        shows("Đã xóa \"Dune\".")
        compose.onAllNodesWithText("Dune").assertCountEquals(0)
        assertTrue(db.getTracksForBook("b1").isEmpty())
        assertTrue(db.bookmarks.value.isEmpty())
    }

    @Test
    fun j26DownloadABookAndAPlaylistOfflineThenDeleteTheCopy() {
        host.file("google/access_tokens.txt").writeText("tok\n")
        db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "Me", accessToken = "tok"))
        val driveFile = wav(host.file("drive/Dune/1.wav"))
        val dav = wav(host.file("dav/2.wav")).parentFile!!
        val url = host.startWebDav(dav, "u", "p")
        db.upsertAccount(CloudAccount("wd", CloudProviderType.WEBDAV, "NAS", baseUrl = url, username = "u", password = "p"))
        val local = wav(host.file("local/3.wav"))
        val fid = GoogleStandIn.driveId("Dune/1.wav")
        // Four track sources of three kinds: one Drive file listed twice, a WebDAV file behind
        // user u and password p, and a plain local file.
        val sources = arrayOf("gdrive://acc/$fid", "gdrive://acc/$fid", "webdav://wd/$url/2.wav", "file://${local.path}")
        book("b1", "Dune", *sources)

        // Holding the database's lock stops the download at its first read, with its progress on the card.
        synchronized(db) {
            menu("Dune"); click("Tải Offline")
            // Progress stays at 0.01 while the lock is held and shows on the card as 1%; leaving
            // the block lets the download finish.
            await { vm.downloadProgress.value["b1"] == 0.01f }
            compose.onNodeWithText("Đang tải Offline 1%").assertExists()
        }
        await { db.getBook("b1")!!.isOfflineAvailable && vm.downloadProgress.value.isEmpty() }
        compose.onAllNodesWithText("Đang tải Offline", true).assertCountEquals(0)
        val paths = db.getTracksForBook("b1").map { it.localFilePath }
        // The repeated Drive URI shares one local file, and the server saw one media request for
        // it, so a duplicate source is fetched once; the copy has the source's bytes.
        assertEquals(paths[0], paths[1])
        assertEquals(3, paths.toSet().size)
        paths.forEach { assertTrue(it, File(it).length() > 44) }
        assertTrue(File(paths[0]).readBytes().contentEquals(driveFile.readBytes()))
        assertEquals(1, host.server.requests().count { it.path.contains("$fid?alt=media") })

        val pl = vm.createPlaylist("Trip", MediaCategory.AUDIOBOOK)
        db.addItemsToPlaylist(pl.id, sources.drop(1).map { PlaylistTrackItem("", pl.id, 0, it, remoteUri = it) })
        menu("Trip"); click("Download offline")
        await { db.getPlaylist(pl.id)!!.isOfflineAvailable && vm.downloadProgress.value.isEmpty() }
        val items = db.getPlaylistItems(pl.id).map { it.localFilePath }
        assertEquals(local.path, items[2])
        assertTrue(items.all { File(it).isFile })

        // Deleting the offline copy clears every track's local path and removes the folder that
        // held the downloaded Drive file.
        menu("Dune"); click("Xóa bản Offline")
        await { !db.getBook("b1")!!.isOfflineAvailable }
        assertTrue(db.getTracksForBook("b1").all { it.localFilePath.isEmpty() })
        assertFalse(File(paths[0]).parentFile!!.exists())
    }
}
