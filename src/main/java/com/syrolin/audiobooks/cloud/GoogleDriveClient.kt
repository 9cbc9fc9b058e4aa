/*
 * Connects the app to Google Drive and to an edge host: it runs an OAuth PKCE loopback sign-in,
 * keeps access tokens fresh, browses Drive folders and imports audio files into the database as
 * audiobooks or music albums. Each suspend entry point switches to Dispatchers.IO and then runs
 * blocking OkHttp calls through one shared client, often by passing itself to the top-level
 * helpers below. Drive reads go through executeDriveGetJson or buildMediaUrl. OAuth accounts take
 * a token from getValidAccessTokenBlocking and retry once after HTTP 401, while shared-link
 * accounts send an API key and edge accounts send the app key. Imports list a folder, build
 * BookTrack rows (a lone M4B is split into chapters by ranged reads) and save the book together
 * with its tracks.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.ParsedCredentialConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class GoogleDriveClient(internal val db: AudiobookDatabase) {

    /**
     * One client serves every request from this instance: 25 s to connect, 60 s between reads,
     * redirects followed even across http and https, and OriginOverrides runs on every call.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(OriginOverrides)
        .build()

    /**
     * Carries the state between starting sign-in and finishing it: the verifier must match the
     * challenge sent in authUrl, and the open socket is the one bound to port.
     */
    data class LoopbackSession(
        val authUrl: String,
        val port: Int,
        val codeVerifier: String,
        val serverSocket: ServerSocket
    )

    /**
     * Builds the consent URL and opens the local listener, but waits for nothing; the returned
     * session must be passed to awaitLoopbackAndExchange with the same client id.
     */
    fun startLoopbackOAuthSession(clientId: String, loginHint: String = ""): LoopbackSession {
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // accept() on this socket gives up after 180,000 ms (three minutes) instead of blocking
        // forever.
        server.soTimeout = 180_000
        val port = server.localPort
        // PKCE: random verifier, SHA-256 challenge
        val verifierBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // 32 random bytes encode to a 43-character URL-safe string with no padding.
        val codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes)
        // The challenge is SHA-256 over the verifier's ASCII text, not over the raw random bytes,
        // and is again encoded URL-safe without padding (S256).
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        // The redirect URI embeds the chosen port, so it is only valid while this socket stays
        // open.
        val redirectUri = "http://127.0.0.1:$port/callback"
        val authUrl = "https://accounts.google.com/o/oauth2/v2/auth".toHttpUrl().newBuilder()
            .addQueryParameter("client_id", clientId.trim())
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("scope", "https://www.googleapis.com/auth/drive.readonly email profile")
            .addQueryParameter("code_challenge", codeChallenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("access_type", "offline")
            .addQueryParameter("prompt", if (loginHint.isNotBlank()) "consent" else "select_account consent")
            .apply {
                if (loginHint.isNotBlank()) addQueryParameter("login_hint", loginHint.trim())
            }
            .build().toString()
        return LoopbackSession(authUrl, port, codeVerifier, server)
    }

    /**
     * Runs the blocking exchange on the IO dispatcher and hands this client to
     * exchangeLoopbackCode.
     */
    suspend fun awaitLoopbackAndExchange(session: LoopbackSession, clientId: String, clientSecret: String): CloudAccount =
        withContext(Dispatchers.IO) {
            exchangeLoopbackCode(session, clientId, clientSecret, this@GoogleDriveClient)
        }

    suspend fun connectFromParsedConfig(parsed: ParsedCredentialConfig): CloudAccount =
        withContext(Dispatchers.IO) {
            connectParsedConfig(parsed, this@GoogleDriveClient)
        }

    /**
     * Never throws: any non-2xx answer, bad JSON or network error yields ("", ""), and missing
     * fields yield empty strings.
     */
    internal fun fetchUserProfile(accessToken: String): Pair<String, String> = try {
        val request = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/about?fields=user(displayName,emailAddress)")
            .header("Authorization", "Bearer $accessToken")
            .build()
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return Pair("", "")
            val json = JSONObject(resp.body?.string() ?: "")
            val user = json.optJSONObject("user")
            Pair(
                user?.optString("displayName").orEmpty(),
                user?.optString("emailAddress").orEmpty()
            )
        }
    } catch (_: Throwable) {
        Pair("", "")
    }

    /**
     * Synchronized on this client, so concurrent callers refresh one at a time, and each re-reads
     * the account from the database first.
     */
    @Synchronized
    fun getValidAccessTokenBlocking(accountId: String, forceRefresh: Boolean = false): String {
        // An unknown account id yields an empty token, which callers treat as sending no
        // Authorization header.
        val account = db.getAccount(accountId) ?: return ""
        val now = System.currentTimeMillis()
        // An expiry of 0 counts as never expiring; otherwise the token must outlive a 60-second
        // margin. Example: with expiry at T and now at T−30 s, now+60 s passes T, so a refresh is
        // attempted.
        val tokenValid = !forceRefresh && !account.accessToken.isBlank() &&
            (account.tokenExpiryMs == 0L || now + 60_000L < account.tokenExpiryMs)
        if (tokenValid) return account.accessToken
        val refresh = account.refreshToken
        val clientId = account.clientId
        // Refresh needs both a refresh token and a client id; the secret is optional.
        if (refresh.isNotBlank() && clientId.isNotBlank()) {
            val refreshed = refreshAccessTokenRaw(clientId, account.clientSecret, refresh)
            if (refreshed != null) {
                // Stores the new token and its absolute expiry before returning it, so the next
                // caller reads it from the database.
                db.updateAccountToken(account.id, refreshed.first, refreshed.second)
                return refreshed.first
            }
        }
        // If refreshing was impossible or failed, the stored token is returned as is, possibly
        // expired or blank.
        return account.accessToken
    }

    /**
     * Returns the new token and its expiry as epoch milliseconds, or null on any failure, because
     * every exception is caught.
     */
    internal fun refreshAccessTokenRaw(
        clientId: String,
        clientSecret: String,
        refreshToken: String
    ): Pair<String, Long>? = try {
        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("refresh_token", refreshToken)
            .add("grant_type", "refresh_token")
        // The secret is sent only when present, so public clients without a secret can still
        // refresh.
        if (clientSecret.isNotBlank()) form.add("client_secret", clientSecret)
        val request = Request.Builder()
            .url("https://oauth2.googleapis.com/token")
            .post(form.build())
            .build()
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val json = JSONObject(resp.body?.string() ?: "")
            val newToken = json.optString("access_token").orEmpty()
            // expires_in is in seconds and defaults to 3500 when absent. Example: 3599 gives an
            // expiry of now + 3,599,000 ms.
            val expiresIn = json.optLong("expires_in", 3500L)
            if (newToken.isNotBlank()) {
                Pair(newToken, System.currentTimeMillis() + expiresIn * 1000L)
            } else {
                null
            }
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Delegates to fetchFolderItems; mode and searchQuery choose what is listed, as described
     * there.
     */
    suspend fun listFolder(
        account: CloudAccount,
        folderId: String = "root",
        mode: String = "folder",
        searchQuery: String = ""
    ): List<DriveItem> =
        withContext(Dispatchers.IO) {
            fetchFolderItems(account, folderId, mode, searchQuery, this@GoogleDriveClient)
        }

    suspend fun getFileMetadata(account: CloudAccount, fileId: String): DriveItem? =
        withContext(Dispatchers.IO) {
            fetchFileMetadata(account, fileId, this@GoogleDriveClient)
        }

    /**
     * Imports the audio files found directly in one folder as a single collection; it returns
     * null, saving nothing, when there are none. Subfolders are not descended into.
     */
    suspend fun importFolderAsCollection(
        account: CloudAccount,
        folderId: String,
        folderName: String,
        category: MediaCategory,
        author: String = ""
    ): Audiobook? = withContext(Dispatchers.IO) {
        val items = listFolder(account, folderId, "folder")
        // Natural order puts "2.mp3" before "10.mp3", and that order becomes the track index.
        val audioFiles = items.filter { !it.isFolder && AudioFileUtils.isAudioFile(it.name, it.mimeType) }
            .sortedWith { a, b -> AudioFileUtils.naturalStringComparator.compare(a.name, b.name) }
        if (audioFiles.isEmpty()) return@withContext null
        // The items are already sorted by natural name, so this picks the first cover image by
        // name.
        val coverItem = items.firstOrNull { !it.isFolder && AudioFileUtils.isCoverImage(it.name, it.mimeType) }
        // Prefers the cover image's thumbnail, then the first audio file that has one, and
        // otherwise an empty string.
        val coverUrl = coverItem?.thumbnailLink?.ifBlank { null }
            ?: audioFiles.firstOrNull { !it.thumbnailLink.isNullOrBlank() }?.thumbnailLink
            ?: ""

        val prefix = if (category == MediaCategory.MUSIC) "gdmus" else "gdbook"
        // The id is built only from category, account and folder, so importing the same folder
        // again reuses the id, e.g. "gdbook_acc1_F123".
        val bookId = "${prefix}_${account.id}_$folderId"
        val tracks = buildTracksForDriveAudioFiles(account, bookId, audioFiles, category)
        // A positive end offset on the last track (the chapter case) is taken as the total.
        // Otherwise the durations are summed with negatives clamped to 0, e.g. chapters ending at
        // 3,600,000 give 3,600,000.
        val durationEstimate = tracks.lastOrNull()?.endOffsetMs?.takeIf { it > 0 }
            ?: tracks.sumOf { it.durationMs.coerceAtLeast(0) }
        val title = folderName.trim().ifBlank {
            if (category == MediaCategory.MUSIC) "Album Nhạc" else "Audiobook"
        }
        // Author falls back from the argument to the account email, then to its display name.
        val resolvedAuthor = author.ifBlank { account.email.ifBlank { account.displayName } }

        val book = Audiobook(
            id = bookId,
            title = title,
            author = resolvedAuthor,
            accountId = account.id,
            provider = account.provider,
            remoteFolderId = folderId,
            category = category,
            coverUrl = coverUrl,
            totalDurationMs = durationEstimate,
            trackCount = tracks.size,
            playbackSpeed = if (category == MediaCategory.AUDIOBOOK) db.settings.value.defaultSpeed else 1.0f
        )
        db.saveBookWithTracks(book, tracks)
        // Returns the book as read back from the database after saving, not the object built here.
        db.getBook(bookId)
    }

    suspend fun importSingleFileAsCollection(
        account: CloudAccount,
        fileItem: DriveItem,
        category: MediaCategory
    ): Audiobook? = withContext(Dispatchers.IO) {
        importSingleFile(category, account, fileItem, this@GoogleDriveClient)
    }

    /**
     * Imports the root itself only if it directly holds audio, then each direct subfolder with the
     * root's name as author. It returns how many imports produced a book.
     */
    suspend fun scanLibrarySubfolders(
        account: CloudAccount,
        rootFolderId: String,
        rootFolderName: String,
        category: MediaCategory
    ): Int = withContext(Dispatchers.IO) {
        var count = 0
        val subs = listFolder(account, rootFolderId, "folder")
        val hasRootAudio = subs.any { !it.isFolder && AudioFileUtils.isAudioFile(it.name, it.mimeType) }
        if (hasRootAudio) {
            if (importFolderAsCollection(account, rootFolderId, rootFolderName, category) != null) count++
        }
        subs.filter { it.isFolder }.forEach { sub ->
            if (importFolderAsCollection(account, sub.id, sub.name, category, rootFolderName) != null) count++
        }
        count
    }

    /**
     * Chapter splitting is tried only for an audiobook made of exactly one M4B/MP4 file of known
     * size; every other case gives one track per file.
     */
    internal fun buildTracksForDriveAudioFiles(
        account: CloudAccount,
        bookId: String,
        audioFiles: List<DriveItem>,
        category: MediaCategory
    ): List<BookTrack> {
        // A single M4B/MP4 audiobook is split into its embedded chapters when there are several
        if (category == MediaCategory.AUDIOBOOK && audioFiles.size == 1 &&
            AudioFileUtils.isM4bOrMp4Audio(audioFiles[0].name, audioFiles[0].mimeType) &&
            audioFiles[0].sizeBytes > 0L
        ) {
            val item = audioFiles[0]
            val uri = "gdrive://${account.id}/${item.id}"
            // The parser pulls bytes on demand through ranged HTTP reads. Any exception becomes an
            // empty list, and the code falls back to one track per file.
            val chapters = runCatching {
                M4bChapterParser.parse(item.sizeBytes) { offset: Long, length: Int ->
                    fetchDriveByteRange(account, item.id, offset, length)
                }
            }.getOrDefault(emptyList())
            // A single parsed chapter is not worth splitting, so it falls back to one track per
            // file.
            if (chapters.size > 1) {
                return chapters.mapIndexed { index, chapter ->
                    val duration = if (chapter.endMs > chapter.startMs) chapter.endMs - chapter.startMs else 0L
                    // All chapter tracks point at the same gdrive URI and differ only in their
                    // start and end offsets; their ids carry the chapter index.
                    BookTrack(
                        "${bookId}_ch_$index",
                        bookId,
                        index,
                        chapter.title,
                        uri,
                        item.mimeType.ifBlank { "audio/mp4" },
                        item.sizeBytes,
                        duration,
                        chapter.startMs,
                        chapter.endMs
                    )
                }
            }
        }
        // Per-file track ids use the Drive file id, so an id stays the same when a file's position
        // in the order changes.
        return audioFiles.mapIndexed { index, item ->
            BookTrack(
                "${bookId}_tr_${item.id}",
                bookId,
                index,
                AudioFileUtils.cleanTrackTitle(item.name),
                "gdrive://${account.id}/${item.id}",
                item.mimeType.ifBlank { "audio/mpeg" },
                item.sizeBytes
            )
        }
    }

    /**
     * Edge accounts stream through their base URL (or the default edge) with the app key; other
     * accounts use the Drive media endpoint.
     */
    fun buildMediaUrl(account: CloudAccount, fileId: String): String {
        if (account.provider == CloudProviderType.HARI_CLOUD_EDGE) {
            val baseUrl = account.baseUrl.ifBlank { HARIPLAY_EDGE_URL }
            return baseUrl.trimEnd('/') + "/api/gdrive/stream/" + fileId + "?k=" + HARIPLAY_APP_KEY
        }
        // alt=media returns file content instead of metadata, and acknowledgeAbuse allows files
        // Drive has flagged to be downloaded.
        val builder = "https://www.googleapis.com/drive/v3/files/$fileId".toHttpUrl().newBuilder()
            .addQueryParameter("alt", "media")
            .addQueryParameter("supportsAllDrives", "true")
            .addQueryParameter("acknowledgeAbuse", "true")
        // Shared-link accounts with an API key add it here; OAuth accounts instead authenticate
        // with a header added by the caller.
        if (account.provider == CloudProviderType.GOOGLE_DRIVE_SHARED && account.apiKey.isNotBlank()) {
            builder.addQueryParameter("key", account.apiKey)
        }
        return builder.build().toString()
    }

    /**
     * Used by chapter parsing; there is no 401 retry here, and network exceptions propagate to the
     * runCatching in the caller.
     */
    private fun fetchDriveByteRange(account: CloudAccount, fileId: String, offset: Long, length: Int): ByteArray? {
        // HTTP ranges are inclusive, so offset 100 with length 50 requests bytes=100-149.
        val end = length + offset - 1L
        val url = buildMediaUrl(account, fileId)
        val token = if (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
            getValidAccessTokenBlocking(account.id)
        } else {
            ""
        }
        val builder = Request.Builder().url(url).header("Range", "bytes=$offset-$end")
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        return httpClient.newCall(builder.build()).execute().use { resp ->
            if (resp.code == 206 || resp.code == 200) resp.body?.bytes() else null
        }
    }

    /**
     * Fetches one JSON document from a Drive or edge URL; any non-2xx status throws
     * IllegalStateException holding the code and the body text.
     */
    internal fun executeDriveGetJson(account: CloudAccount, url: String): JSONObject {
        fun buildReq(url: String, token: String): Request {
            val builder = Request.Builder().url(url)
            if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
            return builder.build()
        }

        val token = if (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
            getValidAccessTokenBlocking(account.id, false)
        } else {
            ""
        }
        return httpClient.newCall(buildReq(url, token)).execute().use { resp ->
            // Expired token: refresh once and retry
            if (resp.code == 401 && account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
                resp.close()
                // If the forced refresh fails, this is the stored token again, so the retry may
                // fail the same way and throw.
                val refreshed = getValidAccessTokenBlocking(account.id, true)
                // This return leaves executeDriveGetJson directly with the retry's result.
                return httpClient.newCall(buildReq(url, refreshed)).execute().use { retry ->
                    val text = retry.body?.string() ?: ""
                    if (!retry.isSuccessful) {
                        throw IllegalStateException("Google Drive API lỗi (${retry.code}): $text")
                    }
                    JSONObject(text)
                }
            }
            // The body is read before the status check so that an error message can include it.
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                throw IllegalStateException("Google Drive API lỗi (${resp.code}): $text")
            }
            JSONObject(text)
        }
    }

    /**
     * Delegates the search to findNewestFile on the IO dispatcher.
     */
    suspend fun findNewestFileByQuery(account: CloudAccount, driveQuery: String): DriveItem? =
        withContext(Dispatchers.IO) {
            findNewestFile(driveQuery, this@GoogleDriveClient, account)
        }

    /**
     * Loads the whole file into memory with the same token and single-retry rule as
     * executeDriveGetJson; a missing body yields an empty array.
     */
    suspend fun downloadFileBytes(account: CloudAccount, fileId: String): ByteArray = withContext(Dispatchers.IO) {
        fun buildReq(url: String, token: String): Request {
            val builder = Request.Builder().url(url)
            if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
            return builder.build()
        }

        val url = buildMediaUrl(account, fileId)
        val token = if (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
            getValidAccessTokenBlocking(account.id, false)
        } else {
            ""
        }
        httpClient.newCall(buildReq(url, token)).execute().use { resp ->
            // Expired token: refresh once and retry
            if (resp.code == 401 && account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
                resp.close()
                val refreshed = getValidAccessTokenBlocking(account.id, true)
                // return@withContext ends the whole download with the retry's bytes.
                return@withContext httpClient.newCall(buildReq(url, refreshed)).execute().use { retry ->
                    if (!retry.isSuccessful) {
                        throw IllegalStateException("Không tải được file (${retry.code})")
                    }
                    retry.body?.bytes() ?: ByteArray(0)
                }
            }
            if (!resp.isSuccessful) {
                throw IllegalStateException("Không tải được file (${resp.code})")
            }
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Delegates to pushBackupToEdge with the given slot and returns its result.
     */
    suspend fun pushCloudflareBackup(
        payloadStr: String,
        encrypted: Boolean,
        summary: String,
        slot: String = "default"
    ): String = withContext(Dispatchers.IO) {
        pushBackupToEdge(slot, this@GoogleDriveClient, payloadStr, encrypted, summary)
    }

    suspend fun pullCloudflareBackup(slot: String = "default"): Pair<ByteArray, String> =
        withContext(Dispatchers.IO) {
            pullBackupFromEdge(slot, this@GoogleDriveClient)
        }

    /**
     * Tries the pages host, then the edge host. The timestamp parameter and the no-cache header
     * keep cached copies from being served.
     */
    suspend fun checkCloudflareVersion(): JSONObject = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val urls = listOf(
            "$HARIPLAY_PAGES_URL/version.json?t=$now",
            "$HARIPLAY_EDGE_URL/version.json?t=$now"
        )
        var lastError: Exception? = null
        // Try each host in turn; the first successful response wins
        for (url in urls) {
            try {
                val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
                httpClient.newCall(request).execute().use { resp ->
                    if (resp.isSuccessful) {
                        return@withContext JSONObject(resp.body?.string() ?: "")
                    }
                }
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Throws the last network or parse exception, or a generic error when every host answered
        // with a non-2xx status.
        throw lastError ?: IllegalStateException("Không kiểm tra được version.json trên Cloudflare.")
    }

    companion object {
        /**
         * Sent as the k query parameter on every edge request, both for streams and for file
         * listings.
         */
        const val HARIPLAY_APP_KEY = "YOUR_APP_KEY"
        const val HARIPLAY_EDGE_URL = "https://edge.audiobooks.example"
        const val HARIPLAY_PAGES_URL = "https://app.audiobooks.example"
    }
}

private const val DRIVE_FOLDER_MIME = "application/vnd.google-apps.folder"

/**
 * Drive v3 URL for files/[path]. HARI_CLOUD_EDGE accounts go through their edge, which answers the
 * same requests under /api/gdrive/files with the app key; shared-link accounts add their API key.
 */
private fun driveFilesUrl(account: CloudAccount, path: String): okhttp3.HttpUrl.Builder {
    if (account.provider == CloudProviderType.HARI_CLOUD_EDGE) {
        val baseUrl = account.baseUrl.ifBlank { GoogleDriveClient.HARIPLAY_EDGE_URL }
        return (baseUrl.trimEnd('/') + "/api/gdrive/files" + path).toHttpUrl().newBuilder()
            .addQueryParameter("k", GoogleDriveClient.HARIPLAY_APP_KEY)
    }
    val builder = ("https://www.googleapis.com/drive/v3/files" + path).toHttpUrl().newBuilder()
        .addQueryParameter("supportsAllDrives", "true")
    if (account.provider == CloudProviderType.GOOGLE_DRIVE_SHARED && account.apiKey.isNotBlank()) {
        builder.addQueryParameter("key", account.apiKey)
    }
    return builder
}

private fun driveItemFromJson(obj: JSONObject): DriveItem {
    // getString("id") throws JSONException when the id is missing; the other fields default to
    // empty.
    val mime = obj.optString("mimeType", "")
    // Drive returns size as a string and omits it for folders and Google documents.
    return DriveItem(
        id = obj.getString("id"),
        name = obj.optString("name", ""),
        mimeType = mime,
        sizeBytes = obj.optString("size", "0").toLongOrNull() ?: 0L,
        thumbnailLink = obj.optString("thumbnailLink", ""),
        isFolder = mime == DRIVE_FOLDER_MIME,
        modifiedTime = obj.optString("modifiedTime", "")
    )
}

/**
 * Lists one explorer page: a non-blank [searchQuery] searches names across the Drive; otherwise
 * "shared" and "starred" at the root list what is shared with the user or starred, and every other
 * case lists the children of [folderId]. Only folders, audio files and cover images are kept,
 * folders first, then by natural name order.
 */
internal fun fetchFolderItems(
    account: CloudAccount,
    folderId: String,
    mode: String,
    searchQuery: String,
    client: GoogleDriveClient
): List<DriveItem> {
    // A blank id and "root" both count as the top level, so shared and starred listings work from
    // either.
    val atRoot = folderId.isBlank() || folderId == "root"
    val filter = when {
        searchQuery.isNotBlank() ->
            "name contains '" + searchQuery.trim().replace("\\", "\\\\").replace("'", "\\'") + "'"
        mode == "shared" && atRoot -> "sharedWithMe = true"
        mode == "starred" && atRoot -> "starred = true"
        else -> "'${folderId.ifBlank { "root" }}' in parents"
    }
    val items = mutableListOf<DriveItem>()
    var pageToken = ""
    do {
        val url = driveFilesUrl(account, "")
            .addQueryParameter("q", "$filter and trashed = false")
            .addQueryParameter("fields", "nextPageToken,files(id,name,mimeType,size,thumbnailLink,modifiedTime)")
            .addQueryParameter("orderBy", "folder,name")
            .addQueryParameter("pageSize", "1000")
            .addQueryParameter("includeItemsFromAllDrives", "true")
            .apply { if (pageToken.isNotBlank()) addQueryParameter("pageToken", pageToken) }
            .build().toString()
        // Each page is one blocking request; a failed page throws and discards the pages collected
        // so far.
        val json = client.executeDriveGetJson(account, url)
        val files = json.optJSONArray("files")
        // A missing files array gives zero iterations, so the !! below is never reached on null.
        for (i in 0 until (files?.length() ?: 0)) {
            val item = driveItemFromJson(files!!.getJSONObject(i))
            // Filtering happens on the client, so a page of 1000 can add far fewer items.
            if (item.isFolder || AudioFileUtils.isAudioFile(item.name, item.mimeType) ||
                AudioFileUtils.isCoverImage(item.name, item.mimeType)
            ) items.add(item)
        }
        pageToken = json.optString("nextPageToken", "")
    } while (pageToken.isNotBlank())
    // Re-sorts locally so folders come first (true before false) and names follow natural order,
    // whatever order the server used.
    return items.sortedWith(
        compareByDescending<DriveItem> { it.isFolder }
            .thenBy(AudioFileUtils.naturalStringComparator) { it.name }
    )
}

/**
 * Returns any file type without filtering; errors from the request or a missing id throw rather
 * than yield null.
 */
internal fun fetchFileMetadata(account: CloudAccount, fileId: String, client: GoogleDriveClient): DriveItem? {
    val url = driveFilesUrl(account, "/$fileId")
        .addQueryParameter("fields", "id,name,mimeType,size,thumbnailLink,modifiedTime")
        .build().toString()
    return driveItemFromJson(client.executeDriveGetJson(account, url))
}

/**
 * Imports one Drive file as its own collection: one track, or for a single M4B audiobook its
 * chapters, as [GoogleDriveClient.buildTracksForDriveAudioFiles] splits them. Importing the same
 * file again gives the same book id.
 */
internal fun importSingleFile(
    category: MediaCategory,
    account: CloudAccount,
    fileItem: DriveItem,
    client: GoogleDriveClient
): Audiobook? {
    val prefix = if (category == MediaCategory.MUSIC) "gdmus" else "gdbook"
    // The file id takes the place of a folder id, so its book id cannot collide with a folder
    // import from the same account unless the ids match.
    val bookId = "${prefix}_${account.id}_${fileItem.id}"
    val tracks = client.buildTracksForDriveAudioFiles(account, bookId, listOf(fileItem), category)
    val book = Audiobook(
        id = bookId,
        title = AudioFileUtils.cleanTrackTitle(fileItem.name),
        author = account.email.ifBlank { account.displayName },
        accountId = account.id,
        provider = account.provider,
        remoteFolderId = fileItem.id,
        category = category,
        coverUrl = fileItem.thumbnailLink,
        totalDurationMs = tracks.lastOrNull()?.endOffsetMs?.takeIf { it > 0 }
            ?: tracks.sumOf { it.durationMs.coerceAtLeast(0) },
        trackCount = tracks.size,
        playbackSpeed = if (category == MediaCategory.AUDIOBOOK) client.db.settings.value.defaultSpeed else 1.0f
    )
    client.db.saveBookWithTracks(book, tracks)
    // Returns the saved copy read back from the database.
    return client.db.getBook(bookId)
}
