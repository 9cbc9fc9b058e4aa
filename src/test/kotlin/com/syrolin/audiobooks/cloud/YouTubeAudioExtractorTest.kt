package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.cloud.YouTubeAudioExtractor.Companion.extractPlaylistId
import com.syrolin.audiobooks.cloud.YouTubeAudioExtractor.Companion.extractVideoId
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import standin.YouTubeStandIn

@RunWith(RobolectricTestRunner::class)
class YouTubeAudioExtractorTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set in start before each test and closed in stop.
     */
    private lateinit var server: StandInServer
    private lateinit var yt: YouTubeAudioExtractor

    /** A mono 8-bit 8 kHz WAV of [seconds] and its metadata. */
    private fun video(id: String, json: String, seconds: Int = 3) {
        val dir = File(tmp.root, "youtube/videos").apply { mkdirs() }
        File(dir, "$id.json").writeText(json)
        // At 8000 one-byte samples per second, 3 s gives 24 000 data bytes.
        val data = 8000 * seconds
        // Little-endian encoding of v in n bytes, as WAV header fields require.
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        // The fields are the RIFF size (36 + data), fmt chunk size 16, PCM format 1, 1 channel,
        // 8000 Hz, byte rate 8000, block align 1 and 8 bits. Every sample is 128, the zero level
        // of unsigned 8-bit PCM.
        File(dir, "$id.wav").writeBytes("RIFF".toByteArray() + le(36 + data, 4) + "WAVEfmt ".toByteArray() +
            le(16, 4) + le(1, 2) + le(1, 2) + le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) +
            "data".toByteArray() + le(data, 4) + ByteArray(data) { 128.toByte() })
    }

    @Before fun start() {
        // The chapters are listed out of start order (2 before 1), so the import test shows they
        // get sorted by start time.
        video("chapters_01", """{"title":"Book of Chapters","uploader":"Reader","chapters":[
            {"title":"Intro","start":0},{"title":"Part two","start":2},{"title":"Part one","start":1}]}""")
        video("trackOne_01", """{"title":"Series track 1","uploader":"Reader"}""", 1)
        video("trackTwo_02", """{"title":"Series track 2","uploader":"Reader"}""", 1)
        video("trackThr_03", """{"title":"Series track 3","uploader":"Reader"}""", 1)
        File(tmp.root, "youtube/playlists").mkdirs()
        // A page size of 2 with three videos splits the playlist over two pages.
        File(tmp.root, "youtube/playlists/PLseries1.json").writeText(
            """{"title":"Book Series","uploader":"Reader","pageSize":2,"videos":["trackOne_01","trackTwo_02","trackThr_03"]}""",
        )
        server = StandInServer(tmp.root)
        System.setProperty("hariplay.origins", server.origins())
        yt = YouTubeAudioExtractor(OkHttpClient.Builder().addInterceptor(OriginOverrides).build())
    }

    @After fun stop() {
        System.clearProperty("hariplay.origins")
        server.close()
    }

    /**
     * Counts watch-page fetches, which is how the tests see whether a stream was resolved again or
     * served from cache.
     */
    private fun watchRequests() = server.requests().count { it.path.startsWith("/watch") }

    @Test
    fun searchReturnsVideosAndPlaylists() = runBlocking<Unit> {
        // The surrounding spaces must be trimmed before searching, and a blank query returns an
        // empty list.
        val found = yt.searchYouTube("  book ")
        assertEquals(listOf("Book of Chapters", "Book Series"), found.map { it.title })
        val (video, list) = found
        assertEquals(listOf("chapters_01", "Reader", 3L, false), listOf(video.videoId, video.uploaderName, video.durationSec, video.isPlaylist))
        assertEquals("https://${YouTubeStandIn.THUMB_HOST}/vi/chapters_01/hqdefault.jpg", video.thumbnailUrl)
        // The playlist's duration is not checked, but its streamCount of 3 matches the three
        // listed videos.
        assertEquals(listOf("PLseries1", 3L, true), listOf(list.videoId, list.streamCount, list.isPlaylist))
        assertTrue(yt.searchYouTube("   ").isEmpty())
        // A pasted link is looked up, not searched; with both ids it is the video.
        assertEquals(listOf("trackTwo_02" to false), yt.searchYouTube("https://www.youtube.com/watch?v=trackTwo_02&list=PLseries1")
            .map { it.videoId to it.isPlaylist })
    }

    @Test
    fun videoWithChaptersImportsChapterTracksAndCachesItsStream() = runBlocking<Unit> {
        // The t=5 start time in the link has no effect on the imported book. Its id is "ytvid_"
        // plus the video id and its length is the 3 s of the WAV.
        val (book, tracks) = yt.extractToLibraryCollection("https://youtu.be/chapters_01?t=5")
        assertEquals(listOf("ytvid_chapters_01", "Book of Chapters", "Reader", 3000L, 3), listOf(book.id, book.title, book.author, book.totalDurationMs, book.trackCount))
        assertEquals(listOf("Intro", "Part one", "Part two"), tracks.map { it.title })
        // Each chapter ends where the next begins, and the last ends at the video's 3000 ms, so
        // every window here lasts 1000 ms.
        assertEquals(listOf(0L to 1000L, 1000L to 2000L, 2000L to 3000L), tracks.map { it.startOffsetMs to it.endOffsetMs })
        assertTrue(tracks.all { it.remoteUriOrFileId == "yt://chapters_01" && it.durationMs == 1000L })
        // Resolving after the import adds no watch request, so the import must already have cached
        // this video's stream.
        val requests = watchRequests()
        val stream = yt.resolveAudioUrlBlocking("yt://chapters_01")
        assertEquals(requests, watchRequests())
        assertTrue(stream.streamUrl.startsWith("https://${YouTubeStandIn.STREAM_HOST}/videoplayback?id=chapters_01"))
    }

    @Test
    fun playlistLinkImportsItsItemsWithTheNextPage() = runBlocking<Unit> {
        // The book id is "ytpl_" plus the list id, and three 1 s videos give 3000 ms in total.
        val (book, tracks) = yt.extractToLibraryCollection("https://m.youtube.com/playlist?list=PLseries1")
        assertEquals(listOf("ytpl_PLseries1", "Book Series", 3, 3000L), listOf(book.id, book.title, book.trackCount, book.totalDurationMs))
        assertEquals(listOf("trackOne_01", "trackTwo_02", "trackThr_03").map { "yt://$it" }, tracks.map { it.remoteUriOrFileId })
        assertEquals(listOf(0, 1, 2), tracks.map { it.index })
        // Two playlist requests show the importer followed the page token past the first page of
        // two.
        assertEquals(2, server.requests().count { it.path.startsWith("/playlist") })
    }

    @Test
    fun videoAndPlaylistIdsFromEachLinkShape() {
        val id = "trackOne_01"
        // The last case also checks that a bare id is trimmed.
        listOf("https://www.youtube.com/watch?v=$id", "https://m.youtube.com/watch?feature=share&v=$id&t=3", "https://youtu.be/$id?si=x",
            "https://www.youtube.com/shorts/$id", "yt://$id", " $id ").forEach { assertEquals(it, id, extractVideoId(it)) }
        // Links with only a list id, and strings that are not an id, give an empty string rather
        // than failing.
        listOf("https://www.youtube.com/playlist?list=PL", "https://youtube.com/?list=x", "short").forEach { assertEquals(it, "", extractVideoId(it)) }
        assertEquals("PLseries1", extractPlaylistId("https://www.youtube.com/watch?v=$id&list=PLseries1&index=2"))
        assertEquals("", extractPlaylistId("https://youtu.be/$id"))
    }

    @Test
    fun cachedStreamUrlIsReusedUntilItExpires() {
        // forceRefresh skips the cache, so this call always fetches and stores a fresh entry.
        val first = yt.resolveAudioUrlBlocking("trackOne_01", forceRefresh = true)
        val requests = watchRequests()
        // Given a link, resolving must still hit the entry cached under the bare id, with no new
        // watch request.
        assertEquals(first, yt.resolveAudioUrlBlocking("https://youtu.be/trackOne_01"))
        assertEquals(requests, watchRequests())
        // urlCache is read by reflection as a static field (get(null)), so it is shared by every
        // extractor instance.
        @Suppress("UNCHECKED_CAST")
        val cache = YouTubeAudioExtractor::class.java.getDeclaredField("urlCache").apply { isAccessible = true }
            .get(null) as ConcurrentHashMap<String, ResolvedYouTubeAudio>
        // An entry stamped 9 000 001 ms in the past must count as expired, so the next resolve
        // fetches again.
        cache["trackOne_01"] = first.copy(resolvedAtMs = System.currentTimeMillis() - 9_000_001L)
        yt.resolveAudioUrlBlocking("trackOne_01")
        assertEquals(requests + 1, watchRequests())
    }
}
