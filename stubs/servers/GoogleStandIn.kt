// Stands in for Google sign-in (accounts.google.com, oauth2.googleapis.com), Google Drive v3
// (www.googleapis.com) and Drive thumbnails (lh3.googleusercontent.com), serving from the folder `root`:
//   google/clients.txt         "client_id [client_secret]" a line: OAuth clients sign-in accepts (a listed
//                              secret must be sent and match)
//   google/user.txt            line 1 display name, line 2 e-mail of the signed-in user (Drive about)
//   google/access_tokens.txt   "token [expiresAtEpochMs]" a line: bearer tokens Drive accepts (no expiry = never
//                              expires); issued tokens are appended; delete a line to revoke, plant an old one to expire
//   google/refresh_tokens.txt  "refresh_token client_id" a line; issued ones are appended
//   google/api_keys.txt        accepted `key=` API keys; a key reads only shared items and what lies under them
//   google/starred.txt, google/shared.txt  drive-relative paths ("Books/Book A") that are starred / shared with me
//   drive/                     My Drive: each directory a folder, each file a file; id = driveId(relative path),
//                              "root" names drive/ itself; modifiedTime = the file's mtime; image files get a thumbnailLink
// Sign-in: GET /o/oauth2/v2/auth approves at once: 302 to the loopback redirect_uri with code (and state).
//   POST /token: authorization_code (client, redirect_uri, PKCE S256 code_verifier checked; issues access+refresh
//   tokens) and refresh_token (issues an access token). Expired/unknown bearer tokens get 401.
// Drive: /drive/v3/about, /drive/v3/files (q: terms joined by `and`: `'id' in parents`, name/mimeType =, != or
//   contains (case-insensitive), starred/sharedWithMe/trashed [= true|false]; orderBy folder,name,modifiedTime [desc];
//   pageSize/pageToken),
//   /drive/v3/files/<id> (metadata, or alt=media with Range).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class GoogleStandIn(val root: File) : HttpHandler {
    enum class Access { FULL, SHARED }

    private class Grant(val clientId: String, val redirectUri: String, val challenge: String)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val google = File(root, "google")
    private val drive = File(root, "drive")

    override fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val p = params(ex.requestURI.rawQuery)
        when {
            host == "accounts.google.com" && path == "/o/oauth2/v2/auth" -> authorize(ex, p)
            host == "oauth2.googleapis.com" && path == "/token" -> token(ex)
            host == "www.googleapis.com" && path.startsWith("/drive/v3/") -> drive(ex, path.removePrefix("/drive/v3"), p, access(ex, p))
            host == "lh3.googleusercontent.com" && path.startsWith("/d/") -> {
                val item = items().firstOrNull { it.id == path.removePrefix("/d/").substringBefore('=') && it.mime.startsWith("image/") }
                    ?: throw Fail(404, "No thumbnail")
                sendFile(ex, item.file, item.mime)
            }
            else -> throw Fail(404, "Not found: $path")
        }
    }

    private fun authorize(ex: HttpExchange, p: Map<String, String>) {
        fun refuse(msg: String) = ex.reply(400, msg.toByteArray(), TEXT)
        val clientId = p["client_id"].orEmpty()
        val redirect = p["redirect_uri"].orEmpty()
        val challenge = p["code_challenge"].orEmpty()
        if (secretOf(clientId) == null) return refuse("Error 401: invalid_client")
        if (!Regex("""http://(127\.0\.0\.1|localhost)(:\d+)?(/.*)?""").matches(redirect)) return refuse("Error 400: redirect_uri_mismatch")
        if (p["response_type"] != "code") return refuse("Error 400: unsupported_response_type")
        if (challenge.isNotEmpty() && p["code_challenge_method"] != "S256") return refuse("Error 400: invalid_request (code_challenge_method)")
        val code = "4/" + random()
        codes[code] = Grant(clientId, redirect, challenge)
        val state = p["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        ex.responseHeaders.set("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=" + URLEncoder.encode(code, "UTF-8") + state)
        ex.reply(302, ByteArray(0), TEXT)
    }

    private fun token(ex: HttpExchange) {
        fun error(code: Int, error: String, description: String) =
            ex.json(code, JSONObject().put("error", error).put("error_description", description))
        if (ex.requestMethod != "POST") return error(405, "invalid_request", "POST required")
        val f = params(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val clientId = f["client_id"].orEmpty()
        val secret = secretOf(clientId) ?: return error(401, "invalid_client", "The OAuth client was not found.")
        if (secret.isNotEmpty() && f["client_secret"] != secret) return error(401, "invalid_client", "Unauthorized")
        val refresh: String?
        when (f["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(f["code"].orEmpty()) ?: return error(400, "invalid_grant", "Malformed auth code.")
                if (grant.clientId != clientId) return error(400, "invalid_grant", "Code was issued to another client.")
                if (grant.redirectUri != f["redirect_uri"]) return error(400, "redirect_uri_mismatch", "Bad Request")
                if (grant.challenge.isNotEmpty() && s256(f["code_verifier"].orEmpty()) != grant.challenge) {
                    return error(400, "invalid_grant", "Invalid code verifier.")
                }
                refresh = "1//" + random()
                append("refresh_tokens.txt", "$refresh $clientId")
            }
            "refresh_token" -> {
                val rt = f["refresh_token"].orEmpty()
                if (lines(File(google, "refresh_tokens.txt")).none { it.split(Regex("\\s+")) == listOf(rt, clientId) }) {
                    return error(400, "invalid_grant", "Token has been expired or revoked.")
                }
                refresh = null
            }
            else -> return error(400, "unsupported_grant_type", "Invalid grant_type: ${f["grant_type"]}")
        }
        val access = "ya29." + random()
        append("access_tokens.txt", "$access ${System.currentTimeMillis() + 3599_000L}")
        ex.json(200, JSONObject().put("access_token", access).put("expires_in", 3599).put("token_type", "Bearer")
            .apply { if (refresh != null) put("refresh_token", refresh) })
    }

    private fun access(ex: HttpExchange, p: Map<String, String>): Access {
        val auth = ex.requestHeaders.getFirst("Authorization")
        if (auth != null && auth.startsWith("Bearer ")) {
            val token = auth.removePrefix("Bearer ").trim()
            val now = System.currentTimeMillis()
            val ok = lines(File(google, "access_tokens.txt")).any {
                val parts = it.split(Regex("\\s+"))
                parts[0] == token && (parts.size < 2 || (parts[1].toLongOrNull() ?: 0L) > now)
            }
            return if (ok) Access.FULL else throw Fail(401, "Invalid Credentials")
        }
        val key = p["key"] ?: throw Fail(401, "Login Required")
        return if (key in lines(File(google, "api_keys.txt"))) Access.SHARED else throw Fail(400, "API key not valid. Please pass a valid API key.")
    }

    /** Drive v3 below /drive/v3 (`sub` is "/about", "/files" or "/files/<id>"); also used by the edge. */
    fun drive(ex: HttpExchange, sub: String, p: Map<String, String>, access: Access) {
        if (ex.requestMethod != "GET") throw Fail(405, "Method not allowed")
        val shared = lines(File(google, "shared.txt")).map { it.trim('/') }.toSet()
        fun visible(item: Item) = access == Access.FULL || generateSequence(item.rel) { r -> r.substringBeforeLast('/', "").takeIf { it != r } }.any { it in shared }
        when {
            sub == "/about" -> {
                if (access != Access.FULL) throw Fail(401, "Login Required")
                val user = lines(File(google, "user.txt"))
                ex.json(200, JSONObject().put("kind", "drive#about").put("user", JSONObject().put("kind", "drive#user")
                    .put("displayName", user.getOrElse(0) { "" }).put("emailAddress", user.getOrElse(1) { "" })))
            }
            sub == "/files" -> {
                val q = p["q"].orEmpty()
                val match = if (q.isBlank()) { _: Item -> true } else DriveQuery(q) { if (it == "root") driveId("") else it }.parse()
                val found = items().filter { it.rel.isNotEmpty() && visible(it) && match(it) }.sortedWith(order(p["orderBy"].orEmpty()))
                val size = p["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
                val from = p["pageToken"]?.let { it.toIntOrNull() ?: throw Fail(400, "Invalid pageToken") } ?: 0
                val page = found.drop(from).take(size)
                ex.json(200, JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false)
                    .put("files", JSONArray().apply { page.forEach { put(it.json()) } })
                    .apply { if (from + size < found.size) put("nextPageToken", (from + size).toString()) })
            }
            sub.startsWith("/files/") -> {
                val id = sub.removePrefix("/files/").let { if (it == "root") driveId("") else it }
                val item = items().firstOrNull { it.id == id }?.takeIf { visible(it) } ?: throw Fail(404, "File not found: $id.")
                if (p["alt"] != "media") return ex.json(200, item.json())
                if (item.folder) throw Fail(403, "Only files with binary content can be downloaded.")
                sendFile(ex, item.file, item.mime)
            }
            else -> throw Fail(404, "Not found: $sub")
        }
    }

    class Item(val rel: String, val file: File, starred: Set<String>, sharedWithMe: Set<String>) {
        val id = driveId(rel)
        val folder = file.isDirectory
        val name: String = if (rel.isEmpty()) "My Drive" else file.name
        val mime = if (folder) FOLDER else mimeOf(name)
        val parentId = if (rel.isEmpty()) null else driveId(rel.substringBeforeLast('/', ""))
        val modified: String = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(file.lastModified()))
        val starred = rel in starred
        val shared = rel in sharedWithMe

        fun json(): JSONObject = JSONObject().put("kind", "drive#file").put("id", id).put("name", name).put("mimeType", mime)
            .put("modifiedTime", modified).put("starred", starred).put("shared", shared).apply {
                if (parentId != null) put("parents", JSONArray().put(parentId))
                if (!folder) put("size", file.length().toString())
                if (mime.startsWith("image/")) put("thumbnailLink", "https://lh3.googleusercontent.com/d/$id=s220")
            }
    }

    private fun items(): List<Item> {
        val starred = lines(File(google, "starred.txt")).map { it.trim('/') }.toSet()
        val shared = lines(File(google, "shared.txt")).map { it.trim('/') }.toSet()
        if (!drive.isDirectory) return emptyList()
        return drive.walkTopDown().map { Item(it.relativeTo(drive).invariantSeparatorsPath, it, starred, shared) }.toList()
    }

    private fun order(orderBy: String): Comparator<Item> {
        val keys = orderBy.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("name") }
        return keys.map { key ->
            val c: Comparator<Item> = when (key.removeSuffix(" desc").trim()) {
                "folder" -> compareBy { !it.folder }
                "name" -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                "modifiedTime" -> compareBy { it.modified }
                else -> throw Fail(400, "Invalid orderBy: $key")
            }
            if (key.endsWith(" desc")) c.reversed() else c
        }.reduce { a, b -> a.then(b) }
    }

    /** The Drive query terms the app sends, joined by `and`: `'id' in parents`, `field op value` or a bare boolean field. */
    private class DriveQuery(q: String, val resolve: (String) -> String) {
        private val token = Regex("""'(?:\\.|[^'\\])*'|!=|=|[A-Za-z_]\w*""")
        private val toks = token.findAll(q).map { it.value }.toList().also { if (token.replace(q, "").isNotBlank()) bad() }
        private var i = 0

        private fun bad(): Nothing = throw Fail(400, "Invalid Value")
        private fun next() = toks.getOrNull(i++) ?: bad()
        private fun str(t: String) = if (t.startsWith("'")) t.substring(1, t.length - 1).replace(Regex("""\\(.)"""), "$1") else t

        fun parse(): (Item) -> Boolean {
            val terms = mutableListOf(term())
            while (i < toks.size) if (next().equals("and", true)) terms += term() else bad()
            return { item -> terms.all { it(item) } }
        }

        private fun term(): (Item) -> Boolean {
            val t = next()
            if (t.startsWith("'")) {
                if (!next().equals("in", true) || next() != "parents") bad()
                val id = resolve(str(t))
                return { it.parentId == id }
            }
            val get: (Item) -> String = when (t) {
                "name" -> { it -> it.name }
                "mimeType" -> { it -> it.mime }
                "trashed" -> { _ -> "false" }
                "starred" -> { it -> it.starred.toString() }
                "sharedWithMe" -> { it -> it.shared.toString() }
                else -> bad()
            }
            val op = toks.getOrNull(i)
            if (op == null || op.equals("and", true)) return { get(it) == "true" }
            i++
            val v = str(next())
            return when (op) {
                "=" -> { it -> get(it) == v }
                "!=" -> { it -> get(it) != v }
                "contains" -> { it -> get(it).contains(v, ignoreCase = true) }
                else -> bad()
            }
        }
    }

    private fun secretOf(clientId: String): String? =
        lines(File(google, "clients.txt")).map { it.split(Regex("\\s+")) }.firstOrNull { it[0] == clientId }?.getOrElse(1) { "" }

    @Synchronized
    private fun append(name: String, line: String) {
        google.mkdirs()
        File(google, name).appendText("$line\n")
    }

    private fun random() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    companion object {
        val HOSTS = listOf("accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com", "lh3.googleusercontent.com")
        const val FOLDER = "application/vnd.google-apps.folder"

        /** The Drive id of a path relative to `root/drive/` ("" is My Drive itself, also reachable as "root"). */
        fun driveId(relPath: String): String = "1" + MessageDigest.getInstance("SHA-256")
            .digest(relPath.trim('/').toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

        private val MIME = mapOf(
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "m4b" to "audio/mp4", "aac" to "audio/aac", "flac" to "audio/flac",
            "ogg" to "audio/ogg", "opus" to "audio/opus", "wav" to "audio/wav", "mp4" to "video/mp4", "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "json" to "application/json", "txt" to "text/plain"
        )

        fun mimeOf(name: String) = MIME[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
    }
}
