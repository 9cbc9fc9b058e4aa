/*
 * Exercises the app's YouTube screen under Robolectric. Before each test, video and playlist JSON
 * plus WAV audio are written through Host under their ids, and the YouTube tab is opened. Tests
 * type into the search field and press Go. They then check the rows shown, what the view model's
 * db stored, the media controller's current item and the requests the server logged.
 */
package com.syrolin.audiobooks.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.wav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.YouTubeStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class YouTubeJobsTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel

    /**
     * The metadata and the audio share one id, and seconds sets the length of the WAV.
     */
    private fun video(id: String, json: String, seconds: Double) {
        host.file("youtube/videos/$id.json").writeText(json)
        wav(host.file("youtube/videos/$id.wav"), seconds)
    }

    @Before fun videos() {
        video("chapters_01", """{"title":"Book of Chapters","uploader":"Reader","chapters":[{"title":"Intro","start":0},{"title":"Part two","start":2}]}""", 3.0)
        video("trackOne_01", """{"title":"Series track 1","uploader":"Reader"}""", 2.0)
        video("trackTwo_02", """{"title":"Series track 2","uploader":"Reader"}""", 1.0)
        // The playlist names its two videos by id in this order, which is the order expected back
        // as playlist items.
        host.file("youtube/playlists/PLseries1.json").writeText("""{"title":"Book Series","uploader":"Reader","videos":["trackOne_01","trackTwo_02"]}""")
        // The click runs after every file is written, so the screen opens with all of them in
        // place.
        compose.onNodeWithText("YouTube").performClick()
    }

    /**
     * Exact text, not a substring. It returns false rather than failing when the text is absent,
     * so it fits inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun go(input: String) {
        compose.onNodeWithText("Search YouTube or paste a link").performTextInput(input)
        compose.onNodeWithText("Go").performClick()
    }

    @Test
    fun searchShowsVideosAndPlaylists() {
        go("book")
        // After the playlist row appears, both rows must exist and the count reads two results.
        compose.waitUntil(10_000) { shown("Book Series") }
        compose.onNodeWithText("Book of Chapters").assertExists()
        compose.onNodeWithText("Book Series").assertExists()
        compose.onNodeWithText("Results 2").assertExists()
    }

    @Test
    fun pastedShortLinkImportsChaptersAndPlaysThroughTheStream() {
        // A youtu.be link imports one video as book ytvid_ plus its id, with the chapters becoming
        // its tracks in order.
        go("https://youtu.be/chapters_01")
        compose.waitUntil(10_000) { shown("Bookmark (0)") }
        val tracks = vm.db.getTracksForBook("ytvid_chapters_01")
        assertEquals(listOf("Intro", "Part two"), tracks.map { it.title })
        assertEquals(MediaCategory.YOUTUBE, vm.db.getBook("ytvid_chapters_01")!!.category)
        assertEquals("yt://chapters_01", vm.mediaController!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        host.waitUntil { host.server.requests().any { it.host == YouTubeStandIn.STREAM_HOST && it.path.contains("id=chapters_01") } }
    }

    @Test
    fun resultAddedToAPlaylistWithoutPlaying() {
        val playlist = vm.createPlaylist("Commute", MediaCategory.YOUTUBE)
        go("book series")
        compose.waitUntil(10_000) { shown("Book Series") }
        // The add control opens a menu that lists the existing playlist as "+ Commute".
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("+ Commute").performClick()
        // Adding a playlist result adds each of its videos, so two items arrive in playlist order.
        compose.waitUntil(10_000) { vm.db.getPlaylistItems(playlist.id).size == 2 }
        assertEquals(listOf("yt://trackOne_01", "yt://trackTwo_02"), vm.db.getPlaylistItems(playlist.id).map { it.remoteUri })
        compose.waitUntil(5_000) { !vm.ytIsLoading.value }
        // Adding must not start playback: the controller holds no items and hasMedia stays false.
        assertTrue((vm.mediaController?.mediaItemCount ?: 0) == 0 && !vm.playerState.value.hasMedia)
        // No ytpl_ book is created for the playlist either.
        assertEquals(null, vm.db.getBook("ytpl_PLseries1"))
    }

    @Test
    fun searchRules_blankDoesNothing_errorShowsAsStatus() {
        // A whitespace-only query is ignored at once: no loading flag is set and no status
        // appears.
        vm.searchYouTube("   ")
        assertTrue(!vm.ytIsLoading.value && vm.ytStatusMessage.value.isEmpty())
        // With an unreadable video file in place, the search must end in an error status that is
        // shown on screen, with no result rows.
        host.file("youtube/videos/broken.json").writeText("{")
        go("book")
        compose.waitUntil(10_000) { vm.ytStatusMessage.value.isNotEmpty() }
        assertTrue(vm.ytStatusMessage.value.startsWith("Lỗi tìm kiếm YouTube"))
        compose.waitUntil(5_000) { shown(vm.ytStatusMessage.value) }
        compose.onAllNodesWithText("Book of Chapters").assertCountEquals(0)
    }
}
