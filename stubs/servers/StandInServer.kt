// Stands in for every outside server the app names: one in-process HTTP server on 127.0.0.1 that routes by
// the Host header (the app's `hariplay.origins` interceptor keeps the original host there). It mounts
// GoogleStandIn (Google sign-in, Drive v3, thumbnails), YouTubeStandIn, HubStandIn, and itself serves the
// HaRi hosts: pages/edge (version.json, the APK, /api/gdrive/…), the APK download hosts and the backup host.
//
// Folder (`root`, filled by the caller):
//   pages/      files of https://app.audiobooks.example (HARIPLAY_PAGES_URL), e.g. pages/version.json
//   edge/       files of https://edge.audiobooks.example (HARIPLAY_EDGE_URL) and https://edge.example (the
//               preloaded HARI_CLOUD_EDGE accounts); /api/gdrive/… there is Drive through the edge (below)
//   downloads/  files of https://downloads.example and https://updates.example (default APK URLs)
//   <dir>/fail  if present, that host answers 500 to everything (e.g. pages/fail: version check falls back)
//   keys/edge.txt    accepted `k=` app keys for /api/gdrive/… (one a line)
//   keys/backup.txt  accepted backup keys (`X-HaRiPlay-Key` header or `k=`)
//   backup/<slot>    stored backups (the pushed JSON plus "meta"); a pull answers the file as it is
// Edge API (key `k=` checked): /api/gdrive/stream/<id> = Drive alt=media with Range;
//   /api/gdrive/files, /api/gdrive/files/<id>, /api/gdrive/about = Drive v3 /drive/v3/… with full access.
// Backup (backup.example): POST /api/backup/push?slot=S  body {"payload":…} -> {"ok":true,"meta":{updatedAt,…}};
//   GET /api/backup/pull?slot=S -> the stored JSON, or 404 {"error":…}.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.Instant
import java.util.TreeMap
import java.util.concurrent.Executors
import org.json.JSONObject

class StandInServer(val root: File) : Closeable {
    class Request(val method: String, val host: String, val path: String, val headers: Map<String, List<String>>, val body: ByteArray) {
        fun header(name: String): String? = headers[name]?.firstOrNull()
        val text: String get() = String(body, Charsets.UTF_8)
    }

    private val log = mutableListOf<Request>()
    /** Every request received so far, oldest first (path includes the raw query). */
    fun requests(): List<Request> = synchronized(log) { log.toList() }

    private val google = GoogleStandIn(root)
    private val hari = HttpHandler { hari(it) }
    private val routes: Map<String, HttpHandler> = LinkedHashMap<String, HttpHandler>().apply {
        GoogleStandIn.HOSTS.forEach { put(it, google) }
        (STATIC.keys + BACKUP).forEach { put(it, hari) }
        YouTubeStandIn.HOSTS.forEach { put(it, YouTubeStandIn(root)) }
        HubStandIn.HOSTS.forEach { put(it, HubStandIn(root)) }
    }
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { route(it) }
        executor = pool
        start()
    }
    val port: Int = server.address.port

    /** Value for the `hariplay.origins` system property: every served host mapped to this server. */
    fun origins(): String = routes.keys.joinToString(",") { "https://$it=http://127.0.0.1:$port" }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val body = ex.requestBody.readBytes()
        val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply { putAll(ex.requestHeaders) }
        synchronized(log) { log += Request(ex.requestMethod, host, ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""), headers, body) }
        ex.setStreams(ByteArrayInputStream(body), null)
        try {
            val handler = routes[host] ?: throw Fail(404, "No stand-in for host '$host'")
            handler.handle(ex)
        } catch (e: Fail) {
            if (ex.responseCode == -1) ex.json(e.code, JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message)))
        } catch (e: Throwable) {
            if (ex.responseCode == -1) ex.reply(500, e.toString().toByteArray(), TEXT)
        } finally {
            ex.close()
        }
    }

    private fun hari(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val p = params(ex.requestURI.rawQuery)
        if (host == BACKUP) return backup(ex, path, p)
        val dir = File(root, STATIC.getValue(host))
        if (File(dir, "fail").exists()) return ex.reply(500, "failure switched on for $host".toByteArray(), TEXT)
        if (dir.name == "edge" && path.startsWith("/api/gdrive/")) {
            if (p["k"].orEmpty() !in lines(File(root, "keys/edge.txt"))) throw Fail(401, "Invalid app key")
            val rest = path.removePrefix("/api/gdrive")
            if (rest.startsWith("/stream/")) {
                google.drive(ex, "/files/" + rest.removePrefix("/stream/"), p + ("alt" to "media"), GoogleStandIn.Access.FULL)
            } else {
                google.drive(ex, rest, p, GoogleStandIn.Access.FULL)
            }
            return
        }
        if (ex.requestMethod != "GET") throw Fail(405, "Method not allowed")
        val file = File(dir, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(dir.canonicalPath + File.separator)) throw Fail(404, "Not found: $path")
        sendFile(ex, file, URLConnection.guessContentTypeFromName(file.name) ?: if (file.name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream")
    }

    private fun backup(ex: HttpExchange, path: String, p: Map<String, String>) {
        fun error(code: Int, msg: String) = ex.json(code, JSONObject().put("error", msg))
        val key = ex.requestHeaders.getFirst("X-HaRiPlay-Key") ?: p["k"].orEmpty()
        if (key !in lines(File(root, "keys/backup.txt"))) return error(401, "Invalid backup key")
        val slot = p["slot"].orEmpty()
        if (!Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,63}").matches(slot)) return error(400, "Invalid slot")
        val file = File(root, "backup/$slot")
        when (path) {
            "/api/backup/push" -> {
                if (ex.requestMethod != "POST") return error(405, "POST required")
                val body = runCatching { JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)) }.getOrNull()
                if (body == null || body.opt("payload") !is String) return error(400, "Body must be JSON with a string payload")
                val meta = JSONObject().put("updatedAt", Instant.now().toString()).put("size", body.getString("payload").length)
                    .put("encrypted", body.optBoolean("encrypted")).put("device", body.optString("device")).put("summary", body.optString("summary"))
                file.parentFile.mkdirs()
                file.writeText(body.put("meta", meta).toString())
                ex.json(200, JSONObject().put("ok", true).put("slot", slot).put("meta", meta))
            }
            "/api/backup/pull" -> {
                if (!file.isFile) return error(404, "No backup in slot '$slot'")
                ex.reply(200, file.readBytes(), JSON)
            }
            else -> error(404, "Not found: $path")
        }
    }

    companion object {
        const val BACKUP = "backup.example"
        /** Static hosts and the folder under root each one serves. */
        val STATIC = mapOf(
            "app.audiobooks.example" to "pages",
            "edge.audiobooks.example" to "edge",
            "edge.example" to "edge",
            "downloads.example" to "downloads",
            "updates.example" to "downloads"
        )
    }
}

internal class Fail(val code: Int, message: String) : Exception(message)

internal const val JSON = "application/json; charset=utf-8"
internal const val TEXT = "text/plain; charset=utf-8"

internal fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.json(code: Int, o: Any) = reply(code, o.toString().toByteArray(), JSON)

/** Decodes a query string or an url-encoded form; a repeated name keeps its last value. */
internal fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

/** Non-blank lines of a list file, trimmed, without `#` comments; empty when the file is missing. */
internal fun lines(f: File): List<String> =
    if (f.isFile) f.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") } else emptyList()

/** Sends a file, honouring a single `Range: bytes=a-b | a- | -n` (206 with Content-Range, 416 when outside). */
internal fun sendFile(ex: HttpExchange, f: File, type: String) {
    val total = f.length()
    var start = 0L
    var end = total - 1
    var code = 200
    val m = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
    if (m != null) {
        val (a, b) = m.destructured
        if (a.isEmpty()) start = (total - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0L)
        else {
            start = a.toLong()
            if (b.isNotEmpty()) end = minOf(b.toLong(), total - 1)
        }
        if (start >= total || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */$total")
            return ex.reply(416, ByteArray(0), TEXT)
        }
        code = 206
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
    }
    ex.responseHeaders.set("Accept-Ranges", "bytes")
    ex.responseHeaders.set("Content-Type", type)
    val len = end - start + 1
    ex.sendResponseHeaders(code, if (len <= 0L) -1 else len)
    if (len <= 0L) return
    RandomAccessFile(f, "r").use { raf ->
        raf.seek(start)
        val buf = ByteArray(64 * 1024)
        var left = len
        while (left > 0) {
            val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            ex.responseBody.write(buf, 0, n)
            left -= n
        }
    }
}
