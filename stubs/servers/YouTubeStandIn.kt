// Stands in for YouTube (www.youtube.com and its other web hosts, the i.ytimg.com thumbnails and the
// googlevideo audio stream host) as read by stubs/newpipe: YouTube's own URLs answer plain JSON.
//
// Folder (`root/youtube/`, filled by the caller):
//   videos/<id>.json      {"title", "uploader", "duration"? (s; else from the WAV), "chapters"?: [{"title", "start" (s)}]}
//   videos/<id>.wav       the audio (PCM WAV with a 44-byte header); videos/<id>.jpg the thumbnail (optional)
//   playlists/<id>.json   {"title", "uploader", "videos": ["<video id>", ...], "pageSize"? (default 100)}
// Answers:
//   /watch?v=ID               {"type": "video", "url", "title", "uploader", "duration", "thumbnails": [{"url", "width",
//                             "height"}], "chapters", "audioStreams": [{"url", "format": "WAV", "codec", "bitrate" (kbps)}]}
//   /playlist?list=ID[&page=N] {"type": "playlist", "url", "title", "uploader", "streamCount", "thumbnails",
//                             "items": [video items of page N], "nextPage"?: the URL of page N+1}
//   /results?search_query=Q   {"items": [video items, then playlist items]} whose titles hold every word of Q
//   https://i.ytimg.com/vi/ID/<any>.jpg       videos/ID.jpg
//   https://STREAM_HOST/videoplayback?id=ID&expire=S   videos/ID.wav with Range (206); 403 once expired
// A video item is the watch answer without chapters and audioStreams; a playlist item has no items or nextPage.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

class YouTubeStandIn(val root: File) : HttpHandler {
    private val videos = File(root, "youtube/videos")
    private val playlists = File(root, "youtube/playlists")

    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val p = params(ex.requestURI.rawQuery)
        when {
            host == STREAM_HOST && path == "/videoplayback" -> {
                val wav = File(videos, "${safeId(p["id"])}.wav")
                if (!wav.isFile) throw Fail(404, "No audio for ${p["id"]}")
                if ((p["expire"]?.toLongOrNull() ?: 0L) < System.currentTimeMillis() / 1000) throw Fail(403, "Stream URL expired")
                sendFile(ex, wav, "audio/wav")
            }
            host == THUMB_HOST && path.startsWith("/vi/") -> {
                val jpg = File(videos, "${safeId(path.removePrefix("/vi/").substringBefore('/'))}.jpg")
                if (!jpg.isFile) throw Fail(404, "No thumbnail")
                sendFile(ex, jpg, "image/jpeg")
            }
            host == THUMB_HOST || host == STREAM_HOST -> throw Fail(404, "Not found: $path")
            path == "/watch" -> {
                val id = safeId(p["v"])
                val video = videoItem(id) ?: throw Fail(404, "Video unavailable: $id")
                val meta = JSONObject(File(videos, "$id.json").readText())
                val wav = File(videos, "$id.wav")
                val streams = JSONArray()
                if (wav.isFile) {
                    val expire = System.currentTimeMillis() / 1000 + 6 * 3600
                    streams.put(JSONObject().put("url", "https://$STREAM_HOST/videoplayback?id=$id&expire=$expire")
                        .put("format", "WAV").put("codec", "pcm").put("bitrate", byteRate(wav) * 8 / 1000))
                }
                ex.json(200, video.put("chapters", meta.optJSONArray("chapters") ?: JSONArray()).put("audioStreams", streams))
            }
            path == "/playlist" -> {
                val id = safeId(p["list"])
                val list = playlistItem(id) ?: throw Fail(404, "Playlist unavailable: $id")
                val meta = JSONObject(File(playlists, "$id.json").readText())
                val ids = meta.optJSONArray("videos").strings()
                val size = meta.optInt("pageSize", 100)
                val page = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                val items = JSONArray()
                ids.drop((page - 1) * size).take(size).forEach { v -> videoItem(v)?.let { items.put(it) } }
                list.put("items", items)
                if (page * size < ids.size) list.put("nextPage", "https://www.youtube.com/playlist?list=$id&page=${page + 1}")
                ex.json(200, list)
            }
            path == "/results" -> {
                val words = p["search_query"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
                val items = JSONArray()
                fun ids(dir: File) = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { it.name.removeSuffix(".json") }.sorted()
                (ids(videos).mapNotNull { videoItem(it) } + ids(playlists).mapNotNull { playlistItem(it) })
                    .filter { item -> words.all { it in item.optString("title").lowercase() } }
                    .forEach { items.put(it) }
                ex.json(200, JSONObject().put("items", items))
            }
            else -> throw Fail(404, "Not found: $path")
        }
    }

    private fun safeId(id: String?): String =
        id?.takeIf { Regex("[A-Za-z0-9_-]+").matches(it) } ?: throw Fail(404, "Bad id: $id")

    private fun videoItem(id: String): JSONObject? {
        val file = File(videos, "$id.json")
        if (!file.isFile) return null
        val meta = JSONObject(file.readText())
        val wav = File(videos, "$id.wav")
        val duration = if (meta.has("duration")) meta.getLong("duration")
        else if (wav.isFile) (wav.length() - 44) / byteRate(wav) else 0L
        return JSONObject().put("type", "video").put("url", "https://www.youtube.com/watch?v=$id")
            .put("title", meta.optString("title")).put("uploader", meta.optString("uploader"))
            .put("duration", duration).put("thumbnails", thumbnails(id))
    }

    private fun playlistItem(id: String): JSONObject? {
        val file = File(playlists, "$id.json")
        if (!file.isFile) return null
        val meta = JSONObject(file.readText())
        val ids = meta.optJSONArray("videos").strings()
        return JSONObject().put("type", "playlist").put("url", "https://www.youtube.com/playlist?list=$id")
            .put("title", meta.optString("title")).put("uploader", meta.optString("uploader"))
            .put("streamCount", ids.size).put("thumbnails", ids.firstOrNull()?.let { thumbnails(it) } ?: JSONArray())
    }

    private fun thumbnails(id: String) = JSONArray().put(
        JSONObject().put("url", "https://$THUMB_HOST/vi/$id/hqdefault.jpg").put("width", 480).put("height", 360),
    )

    /** Bytes per second from the WAV header (little-endian at offset 28). */
    private fun byteRate(wav: File): Long = RandomAccessFile(wav, "r").use { raf ->
        raf.seek(28)
        (0 until 4).fold(0L) { acc, i -> acc or (raf.read().toLong() shl (8 * i)) }
    }.coerceAtLeast(1L)

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

    companion object {
        const val THUMB_HOST = "i.ytimg.com"
        const val STREAM_HOST = "rr1---sn-standin.googlevideo.com"
        val HOSTS: List<String> = listOf("www.youtube.com", "youtube.com", "m.youtube.com", THUMB_HOST, STREAM_HOST)
    }
}
