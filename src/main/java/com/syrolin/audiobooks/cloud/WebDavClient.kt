/*
 * Connects to a WebDAV server over OkHttp and turns its folders into audiobooks or music
 * collections stored in the database. `connectWebDav` builds an account and lists its root folder
 * before saving it, so a bad URL or bad credentials throws and nothing is stored. `listDirectory`
 * sends a PROPFIND request with Depth 1, and `parsePropfind` turns the Multi-Status XML into
 * `DriveItem`s. `importWebDavFolderAsCollection` lists one folder, makes its audio files into
 * tracks, saves the book with its tracks and returns the stored book.
 */
package com.syrolin.audiobooks.cloud

import android.util.Xml
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import java.io.StringReader
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

class WebDavClient(private val db: AudiobookDatabase, private val httpClient: OkHttpClient) {

    suspend fun connectWebDav(displayName: String, serverUrl: String, username: String, password: String): CloudAccount = withContext(Dispatchers.IO) {
        val baseUrl = serverUrl.trim().trimEnd('/') + "/"
        // The account id is the first 8 characters of a random UUID.
        val account = CloudAccount(
            id = UUID.randomUUID().toString().take(8),
            provider = CloudProviderType.WEBDAV,
            displayName = displayName.ifBlank { URI(baseUrl).host ?: "WebDAV Cloud" },
            baseUrl = baseUrl,
            username = username.trim(),
            password = password
        )
        // Verifies the server and credentials before the account is stored
        listDirectory(account, baseUrl)
        db.upsertAccount(account)
    }

    suspend fun listDirectory(account: CloudAccount, folderUrl: String): List<DriveItem> = withContext(Dispatchers.IO) {
        // A blank folder URL falls back to the account root, and the target always ends in one
        // slash.
        val target = folderUrl.ifBlank { account.baseUrl }.trimEnd('/') + "/"
        val requestBuilder = Request.Builder()
            .url(target)
            .method("PROPFIND", """<?xml version="1.0" encoding="utf-8" ?>
                <D:propfind xmlns:D="DAV:"><D:prop>
                <D:displayname/><D:getcontentlength/><D:getcontenttype/><D:resourcetype/>
                </D:prop></D:propfind>""".toRequestBody("application/xml; charset=utf-8".toMediaType()))
            .header("Depth", "1")
            
        // Basic auth is sent only when the username or the password is non-blank; otherwise the
        // request goes out without credentials.
        if (account.username.isNotBlank() || account.password.isNotBlank()) {
            requestBuilder.header("Authorization", Credentials.basic(account.username, account.password))
        }
        val request = requestBuilder.build()

        // `execute` blocks, which is why this runs on `Dispatchers.IO`; `use` closes the response
        // after the body is read.
        val xml = httpClient.newCall(request).execute().use { response ->
            // 207 Multi-Status is the normal PROPFIND reply
            if (!response.isSuccessful && response.code != 207) error("${response.code})")
            response.body?.string().orEmpty()
        }
        return@withContext parsePropfind(target, xml)
    }

    /**
     * Walks the XML once, collecting the fields of each `response` element and emitting an item
     * when that element closes.
     */
    private fun parsePropfind(requestedUrl: String, xmlText: String): List<DriveItem> {
        val requestedUri = URI(requestedUrl)
        // Trailing slashes are trimmed so "/dav/Books/" and "/dav/Books" compare equal when the
        // folder's own entry is found.
        val requestedPath = requestedUri.rawPath.trimEnd('/')
        val items = mutableListOf<DriveItem>()
        val parser = Xml.newPullParser()
        // With namespaces on, `parser.name` is the local name, so "D:href" and "d:href" both match
        // "href".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xmlText))
        var eventType = parser.eventType
        var inResponse = false
        var href = ""
        var name = ""
        var mime = ""
        var size = 0L
        var folder = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                // A `response` start tag resets every field so values never carry over between
                // entries; `collection` sits inside `resourcetype` and marks a folder.
                XmlPullParser.START_TAG -> when (parser.name.lowercase()) {
                    "response" -> { inResponse = true; href = ""; name = ""; mime = ""; size = 0L; folder = false }
                    "href" -> if (inResponse) href = parser.nextText().trim()
                    "displayname" -> if (inResponse) name = parser.nextText().trim()
                    "getcontenttype" -> if (inResponse) mime = parser.nextText().trim()
                    "getcontentlength" -> if (inResponse) size = parser.nextText().trim().toLongOrNull() ?: 0L
                    "collection" -> if (inResponse) folder = true
                }
                XmlPullParser.END_TAG -> if (parser.name.lowercase() == "response" && inResponse) {
                    inResponse = false
                    val resolved = requestedUri.resolve(href)
                    val resolvedPath = resolved.rawPath.trimEnd('/')
                    // The listing contains the requested folder itself, which is skipped
                    if (resolvedPath != requestedPath && !resolvedPath.isBlank()) {
                        // Without a displayname, the last path segment is URL-decoded, so
                        // "My%20Book.mp3" becomes "My Book.mp3".
                        val itemName = name.ifBlank { URLDecoder.decode(resolvedPath.substringAfterLast('/'), "UTF-8") }
                        // Folders are always kept; files are kept only when they count as audio by
                        // name or MIME type.
                        val include = folder || AudioFileUtils.isAudioFile(itemName, mime)
                        if (include) items.add(DriveItem(resolved.toString(), itemName, mime, size, isFolder = folder))
                    }
                }
            }
            eventType = parser.next()
        }
        // Folders come before files, and each group is in natural order, so "2" sorts before "10".
        return items.sortedWith(
            compareByDescending<DriveItem> { it.isFolder }
                .thenBy(AudioFileUtils.naturalStringComparator) { it.name }
        )
    }

    /**
     * Imports only the files directly in the folder and ignores subfolders; it returns null when
     * no audio file is found.
     */
    suspend fun importWebDavFolderAsCollection(account: CloudAccount, folderUrl: String, folderName: String, category: MediaCategory): Audiobook? = withContext(Dispatchers.IO) {
        val allItems = listDirectory(account, folderUrl)
        
        val audioFiles = allItems.filter { !it.isFolder && AudioFileUtils.isAudioFile(it.name, it.mimeType) }
            .sortedWith(compareBy(AudioFileUtils.naturalStringComparator) { it.name })
            
        if (audioFiles.isEmpty()) return@withContext null
        
        val prefix = if (category == MediaCategory.MUSIC) "wdmus" else "wdbook"
        // Stable id derived from the folder URL, so re-importing replaces the same book
        val bookId = "${prefix}_${account.id}_${folderUrl.hashCode().toUInt()}"
        // Track ids and indexes follow the sorted order, for example "bookId_0", and each track
        // URI keeps the account id with the file's full URL.
        val tracks = audioFiles.mapIndexed { index, item ->
            BookTrack(
                id = "${bookId}_$index",
                bookId = bookId,
                index = index,
                title = AudioFileUtils.cleanTrackTitle(item.name),
                remoteUriOrFileId = "webdav://${account.id}/${item.id}",
                mimeType = item.mimeType.ifBlank { "audio/mpeg" },
                sizeBytes = item.sizeBytes
            )
        }
        
        val cleanFolderName = folderName.ifBlank { if (category == MediaCategory.MUSIC) "WebDAV Music" else "WebDAV Audiobook" }
        
        // Only audiobooks take the default speed from settings; music always plays at 1.0.
        val defaultSpeed = if (category == MediaCategory.AUDIOBOOK) db.settings.value.defaultSpeed else 1.0f
        
        val book = Audiobook(
            id = bookId,
            title = cleanFolderName,
            author = account.displayName,
            accountId = account.id,
            provider = CloudProviderType.WEBDAV,
            remoteFolderId = folderUrl,
            category = category,
            trackCount = tracks.size,
            playbackSpeed = defaultSpeed
        )
        db.saveBookWithTracks(book, tracks)
        // Reads the book back after saving, so the caller gets the stored record.
        db.getBook(bookId)
    }
}
