package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.YouTubeSearchItem
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** Dùng NewPipeExtractor để lấy URL audio thuần của YouTube. */
class YouTubeAudioExtractor(
    private val httpClient: OkHttpClient,
) {
    /**
     * Initializes NewPipe at construction. The calls at the top of each method then only repeat a
     * cheap volatile check.
     */
    init {
        ensureInitialized(httpClient)
    }

    suspend fun searchYouTube(query: String): List<YouTubeSearchItem> = withContext(Dispatchers.IO) {
        ensureInitialized(httpClient)
        val trimmed = query.trim()
        // A blank or whitespace-only query returns an empty list without any network call.
        if (trimmed.isBlank()) return@withContext emptyList()

        val defaultUploader = "YouTube"
        val defaultPlaylistName = "YouTube Playlist"

        // Xử lý link playlist / link video trực tiếp (không tìm kiếm)
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://") ||
            trimmed.contains("youtube.com/") || trimmed.contains("youtu.be/")
        ) {
            // If a link-like input yields neither id, both branches are skipped and the whole text
            // falls through to the keyword search below.
            val pid = extractPlaylistId(trimmed)
            val vid = extractVideoId(trimmed)

            // A link carrying both ids, such as watch?v=abcdefghijk&list=PL1, is treated as one
            // video. The playlist path runs only when no video id is found.
            if (pid.isNotBlank() && vid.isBlank()) {
                // The item's videoId field holds the playlist id here. coerceAtLeast keeps
                // streamCount no lower than the number of items on the first loaded page.
                val pInfo = PlaylistInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/playlist?list=$pid")
                return@withContext listOf(
                    YouTubeSearchItem(
                        url = pInfo.url,
                        videoId = pid,
                        title = pInfo.name,
                        uploaderName = pInfo.uploaderName?.takeIf { it.isNotBlank() } ?: defaultPlaylistName,
                        thumbnailUrl = pInfo.thumbnails.maxByOrNull { it.width }?.url ?: "",
                        isPlaylist = true,
                        streamCount = pInfo.streamCount.coerceAtLeast(pInfo.relatedItems.size.toLong()),
                    ),
                )
            } else if (vid.isNotBlank()) {
                // The returned url is the canonical watch URL rebuilt from the id rather than the
                // text the user typed.
                val vInfo = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$vid")
                return@withContext listOf(
                    YouTubeSearchItem(
                        url = "https://www.youtube.com/watch?v=$vid",
                        videoId = vid,
                        title = vInfo.name,
                        uploaderName = vInfo.uploaderName?.takeIf { it.isNotBlank() } ?: defaultUploader,
                        durationSec = vInfo.duration.coerceAtLeast(0L),
                        thumbnailUrl = vInfo.thumbnails.maxByOrNull { it.width }?.url ?: "",
                        isPlaylist = false,
                    ),
                )
            }
        }

        // Tìm kiếm với từ khoá
        val queryHandler = ServiceList.YouTube.searchQHFactory.fromQuery(trimmed)
        // Only the first page of search results is read. No further pages are requested.
        val info: SearchInfo = SearchInfo.getInfo(ServiceList.YouTube, queryHandler)
        val list = mutableListOf<YouTubeSearchItem>()
        for (item in info.relatedItems) {
            when (item) {
                is StreamInfoItem -> {
                    // Stream results whose URL gives no 11-character id are dropped.
                    val vid = extractVideoId(item.url)
                    if (vid.isNotBlank()) {
                        list.add(
                            YouTubeSearchItem(
                                url = "https://www.youtube.com/watch?v=$vid",
                                videoId = vid,
                                title = item.name ?: "",
                                uploaderName = item.uploaderName?.takeIf { it.isNotBlank() } ?: defaultUploader,
                                durationSec = item.duration.coerceAtLeast(0L),
                                thumbnailUrl = item.thumbnails.maxByOrNull { it.width }?.url ?: "",
                                isPlaylist = false,
                            ),
                        )
                    }
                }
                is PlaylistInfoItem -> {
                    // If the URL has no list= value, the URL's hash becomes an unsigned decimal id
                    // so videoId is never blank. Different URLs can share such an id.
                    val pid = extractPlaylistId(item.url).ifBlank {
                        item.url.hashCode().toUInt().toString()
                    }
                    list.add(
                        YouTubeSearchItem(
                            url = item.url,
                            videoId = pid,
                            title = item.name ?: "",
                            uploaderName = item.uploaderName?.takeIf { it.isNotBlank() } ?: defaultPlaylistName,
                            thumbnailUrl = item.thumbnails.maxByOrNull { it.width }?.url ?: "",
                            isPlaylist = true,
                            streamCount = item.streamCount.coerceAtLeast(0L),
                        ),
                    )
                }
                else -> {}
            }
        }
        list
    }

    /**
     * Nhận link video hoặc playlist. Trả về Audiobook (container) và list BookTrack (tracks con).
     * Hỗ trợ playlist YouTube và chapters của video.
     */
    suspend fun extractToLibraryCollection(urlOrInput: String): Pair<Audiobook, List<BookTrack>> =
        withContext(Dispatchers.IO) {
            // Uses the same precedence as searchYouTube: playlist only when no video id, then
            // single video, otherwise an error.
            ensureInitialized(httpClient)
            val trimmed = urlOrInput.trim()
            val playlistId = extractPlaylistId(trimmed)
            val videoId = extractVideoId(trimmed)

            val defaultUploader = "YouTube"
            val defaultTrackName = "YouTube Audio"

            if (playlistId.isNotBlank() && videoId.isBlank()) {
                val playlistUrl = "https://www.youtube.com/playlist?list=$playlistId"
                val plInfo = PlaylistInfo.getInfo(ServiceList.YouTube, playlistUrl)

                val allItems = mutableListOf<StreamInfoItem>()
                allItems.addAll(plInfo.relatedItems.filterIsInstance<StreamInfoItem>())

                // Load one more page if available while fewer than 100 items are loaded
                if (plInfo.hasNextPage() && allItems.size < 100) {
                    runCatching {
                        val more = PlaylistInfo.getMoreItems(ServiceList.YouTube, playlistUrl, plInfo.nextPage)
                        allItems.addAll(more.items.filterIsInstance<StreamInfoItem>())
                    }
                }

                // This checks loaded items before ids are parsed, so tracks can still be empty if
                // no item yields a video id.
                if (allItems.isEmpty()) {
                    throw IllegalStateException("Playlist YouTube trống hoặc ở chế độ riêng tư.")
                }

                val collectionId = "ytpl_$playlistId"
                val tracks = allItems.mapIndexedNotNull { index, item ->
                    val vid = extractVideoId(item.url)
                    if (vid.isBlank()) return@mapIndexedNotNull null
                    BookTrack(
                        id = "${collectionId}_$vid",
                        bookId = collectionId,
                        index = index,
                        title = item.name?.takeIf { it.isNotBlank() } ?: "Mục ${index + 1}",
                        remoteUriOrFileId = "yt://$vid",
                        mimeType = "audio/mp4",
                        durationMs = item.duration.coerceAtLeast(0L) * 1000L,
                    )
                }

                // The book's total is the sum of its track durations, so unknown lengths count as
                // zero.
                val totalDuration = tracks.sumOf { it.durationMs }
                val book = Audiobook(
                    id = collectionId,
                    title = plInfo.name?.takeIf { it.isNotBlank() } ?: "YouTube Playlist",
                    author = plInfo.uploaderName?.takeIf { it.isNotBlank() } ?: defaultUploader,
                    accountId = "youtube",
                    provider = CloudProviderType.YOUTUBE,
                    remoteFolderId = playlistUrl,
                    category = MediaCategory.YOUTUBE,
                    coverUrl = plInfo.thumbnails.maxByOrNull { it.width }?.url ?: "",
                    totalDurationMs = totalDuration,
                    trackCount = tracks.size,
                )

                return@withContext book to tracks
            }

            // Link video đơn lẻ hoặc link shorts: /shorts/VID
            if (videoId.isNotBlank()) {
                val watchUrl = "https://www.youtube.com/watch?v=$videoId"
                val vInfo = StreamInfo.getInfo(ServiceList.YouTube, watchUrl)
                // Resolving the stream now fills the shared cache, so playback within CACHE_TTL_MS
                // needs no second lookup.
                val best = pickBestAudioStream(vInfo)
                if (best != null) {
                    urlCache[videoId] = best
                }
                val durationMs = vInfo.duration.coerceAtLeast(0L) * 1000L
                val collectionId = "ytvid_$videoId"

                // Segments are sorted by start time, so each chapter's end can be taken from the
                // next entry.
                val streamSegments = (vInfo.streamSegments ?: emptyList()).sortedBy { it.startTimeSeconds }

                // Best case: the chapters are shown as a playlist, one track each
                val tracks = if (streamSegments.size >= 2 && durationMs > 0L) {
                    streamSegments.mapIndexed { index, segment ->
                        val startMs = segment.startTimeSeconds.coerceAtLeast(0) * 1000L
                        val endMs = if (index + 1 < streamSegments.size) {
                            // The next start is raised to at least this start + 1 s. Two chapters
                            // that both start at 30 s therefore give this one an end of 31 s, a
                            // 1000 ms track.
                            streamSegments[index + 1].startTimeSeconds.coerceAtLeast(segment.startTimeSeconds + 1) * 1000L
                        } else {
                            durationMs
                        }
                        BookTrack(
                            id = "${collectionId}_ch_$index",
                            bookId = collectionId,
                            index = index,
                            title = segment.title?.takeIf { it.isNotBlank() } ?: "Chương ${index + 1}",
                            remoteUriOrFileId = "yt://$videoId",
                            mimeType = "audio/mp4",
                            durationMs = (endMs - startMs).coerceAtLeast(0L),
                            startOffsetMs = startMs,
                            endOffsetMs = endMs,
                        )
                    }
                } else {
                    // Without usable chapters the whole video is one track with no start or end
                    // offsets.
                    listOf(
                        BookTrack(
                            id = "${collectionId}_0",
                            bookId = collectionId,
                            index = 0,
                            title = vInfo.name?.takeIf { it.isNotBlank() } ?: defaultTrackName,
                            remoteUriOrFileId = "yt://$videoId",
                            mimeType = "audio/mp4",
                            durationMs = durationMs,
                        ),
                    )
                }

                val book = Audiobook(
                    id = collectionId,
                    title = vInfo.name?.takeIf { it.isNotBlank() } ?: defaultTrackName,
                    author = vInfo.uploaderName?.takeIf { it.isNotBlank() } ?: defaultUploader,
                    accountId = "youtube",
                    provider = CloudProviderType.YOUTUBE,
                    remoteFolderId = watchUrl,
                    category = MediaCategory.YOUTUBE,
                    coverUrl = vInfo.thumbnails.maxByOrNull { it.width }?.url ?: "",
                    totalDurationMs = durationMs,
                    trackCount = tracks.size,
                )

                return@withContext book to tracks
            }

            // Reached when the input yields neither a playlist id nor a video id.
            throw IllegalArgumentException("Link YouTube không hợp lệ.")
        }

    @Throws(IOException::class)
    fun resolveAudioUrlBlocking(videoIdOrUri: String, forceRefresh: Boolean = false): ResolvedYouTubeAudio {
        ensureInitialized(httpClient)
        val videoId = extractVideoId(videoIdOrUri)
        if (videoId.isBlank()) {
            throw IllegalArgumentException("Mã video YouTube trống.")
        }
        val now = System.currentTimeMillis()
        // forceRefresh skips only the cache read. The fresh result still overwrites the entry
        // below.
        if (!forceRefresh) {
            val cached = urlCache[videoId]
            // An entry is reused while less than CACHE_TTL_MS has passed since its resolvedAtMs.
            // An older entry is left in the map and replaced after a new lookup.
            if (cached != null && now - cached.resolvedAtMs < CACHE_TTL_MS) {
                return cached
            }
        }
        val info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$videoId")
        val resolved = pickBestAudioStream(info)
            ?: throw IllegalStateException("Không lấy được luồng âm thanh thuần cho video YouTube này.")
        urlCache[videoId] = resolved
        return resolved
    }

    /**
     * Returns null when the video has neither direct audio streams nor an HLS URL.
     * extractToLibraryCollection then caches nothing, and resolveAudioUrlBlocking throws.
     */
    private fun pickBestAudioStream(info: StreamInfo): ResolvedYouTubeAudio? {
        // Keeps only streams given as a direct URL with non-blank content.
        val streams = (info.audioStreams ?: emptyList())
            .filter { it.isUrl && !it.content.isNullOrBlank() }
        if (streams.isNotEmpty()) {
            val m4a = streams.filter {
                it.format == MediaFormat.M4A ||
                    it.codec?.lowercase()?.contains("mp4a") == true
            }
            // Ưu tiên M4A, trừ khi không có hoặc bitrate dưới 64
            val chosen = m4a.maxByOrNull { it.averageBitrate }?.takeIf { it.averageBitrate >= 64 }
                ?: streams.maxByOrNull { it.averageBitrate }
                ?: streams.first()
            // Only the two WebM audio formats are labelled audio/webm. Any other format, including
            // an unknown one, is reported as audio/mp4.
            val mime = when (chosen.format) {
                MediaFormat.WEBMA, MediaFormat.WEBMA_OPUS -> "audio/webm"
                else -> "audio/mp4"
            }
            return ResolvedYouTubeAudio(
                streamUrl = chosen.content,
                mimeType = mime,
                bitrate = chosen.averageBitrate,
            )
        }
        // The HLS fallback carries a fixed bitrate of 128 rather than a measured one.
        val hls = info.hlsUrl
        if (!hls.isNullOrBlank()) {
            return ResolvedYouTubeAudio(
                streamUrl = hls,
                mimeType = "application/x-mpegURL",
                bitrate = 128,
            )
        }
        return null
    }

    companion object {
        /**
         * Volatile lets the unlocked fast-path read in ensureInitialized see the write made inside
         * the lock by another thread.
         */
        @Volatile
        private var initialized = false
        /**
         * Keyed by the 11-character video id. Entries are only overwritten, never removed, so an
         * expired URL remains until the next lookup for that id replaces it.
         */
        private val urlCache = ConcurrentHashMap<String, ResolvedYouTubeAudio>()
        /**
         * 9,000,000 ms is 150 minutes.
         */
        private const val CACHE_TTL_MS = 9_000_000L

        /**
         * Double-checked locking: the second check inside synchronized stops two threads that both
         * passed the first check from calling NewPipe.init twice. The process-wide NewPipe setup
         * uses Vietnamese localization and country VN.
         */
        fun ensureInitialized(httpClient: OkHttpClient) {
            if (initialized) return
            synchronized(this) {
                if (initialized) return
                NewPipe.init(
                    OkHttpNewPipeDownloader(httpClient),
                    Localization("vi", "VN"),
                    ContentCountry("VN"),
                )
                initialized = true
            }
        }

        fun extractVideoId(urlOrId: String): String {
            val trimmed = urlOrId.trim()
            if (trimmed.startsWith("yt://")) {
                return trimmed.removePrefix("yt://").substringBefore('?').substringBefore('/')
            }
            val patterns = listOf(
                Regex("youtu\\.be/([a-zA-Z0-9_-]{11})"),
                Regex("[?&]v=([a-zA-Z0-9_-]{11})"),
                Regex("/shorts/([a-zA-Z0-9_-]{11})"),
            )
            patterns.forEach { regex ->
                regex.find(trimmed)?.groupValues?.getOrNull(1)?.let { return it }
            }
            if (trimmed.matches(Regex("[a-zA-Z0-9_-]{11}"))) return trimmed
            return ""
        }

        /**
         * Takes the list= value of any length up to the first character outside letters, digits, _
         * and -. Returns "" when there is none.
         */
        fun extractPlaylistId(url: String): String {
            val listRegex = Regex("[?&]list=([a-zA-Z0-9_-]+)")
            return listRegex.find(url.trim())?.groupValues?.get(1).orEmpty()
        }
    }
}
