/*
 * Downloads books and playlists for offline play into per-item folders under an app directory, and
 * reports progress through a shared map. Each download runs as a lazily started coroutine that is
 * registered in activeJobs before it starts, so its finally block can clear both its job entry and
 * its progress entry. A job resolves the item's unique sources and fetches each one into a .part
 * file, then renames it into place. It then records the local paths in the database and sets the
 * offline flag. Delete and clear operations cancel any running job first, then remove files and
 * reset the database paths.
 */
package com.syrolin.audiobooks.cloud

import android.content.Context
import android.net.Uri
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Credentials
import okhttp3.Request

class OfflineDownloadManager(
    private val context: Context,
    private val db: AudiobookDatabase,
    private val driveClient: GoogleDriveClient
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the others, and the IO dispatcher
     * runs the blocking HTTP and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Book ids and playlist ids share this one map, which blocks a second download of the same id
     * while one is running.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Maps each book or playlist id to a progress value from 0.01 to 0.99 while its job runs, and
     * the entry is removed when the job ends.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()

    val offlineRootDir: File
        get() {
            // Uses the external app files directory when it is available, and the internal files
            // directory otherwise. The folder is created on every access, so it exists again after
            // clearAllOfflineCache deletes it.
            val root = context.getExternalFilesDir("offline_books") ?: File(context.filesDir, "offline_books")
            if (!root.exists()) root.mkdirs()
            return root
        }

    val totalOfflineBytes: Long
        get() {
            var total = 0L
            // Counts every regular file under the root, including leftover .part files from
            // downloads that were interrupted.
            offlineRootDir.walkTopDown().filter { it.isFile }.forEach {
                total += it.length()
            }
            return total
        }

    fun downloadBook(book: Audiobook) {
        if (activeJobs.containsKey(book.id)) return
        
        // Started only once stored, so a job that ends at once still clears its own entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                updateProgress(book.id, 0.01f)
                val tracks = db.getTracksForBook(book.id)
                if (tracks.isEmpty()) return@launch

                val targetDir = File(offlineRootDir, book.id)
                if (!targetDir.exists()) targetDir.mkdirs()

                // Download only unique source media files in sequence
                val uniqueSources = tracks.map { it.remoteUriOrFileId }.distinct()
                val sourceToLocalFiles = mutableMapOf<String, File>()

                uniqueSources.forEachIndexed { index, sourceId ->
                    ensureActive()
                    // The first track that uses this source supplies the MIME type, and so the
                    // file extension, for the whole source.
                    val firstTrack = tracks.first { it.remoteUriOrFileId == sourceId }
                    val ext = extensionForMime(firstTrack.mimeType)
                    val localFile = File(targetDir, "media_$index.$ext")
                    
                    // A non-empty file from an earlier run is reused, so a retried download
                    // fetches only the sources that are still missing.
                    if (!localFile.exists() || localFile.length() == 0L) {
                        val partFile = File(targetDir, "media_$index.$ext.part")
                        // Bytes go to a .part file first, so a download cut off partway never
                        // looks like a finished media file on a later run.
                        downloadSingleRemoteToFile(sourceId, partFile) { progress ->
                            ensureActive()
                            // Example: with 3 sources, source index 1 at half progress gives (1 +
                            // 0.5) / 3 = 0.5 overall. The value is clamped, so the map never shows
                            // 1.0.
                            val overall = (index + progress) / uniqueSources.size
                            updateProgress(book.id, overall.coerceIn(0.01f, 0.99f))
                        }
                        ensureActive()
                        if (localFile.exists()) localFile.delete()
                        check(partFile.renameTo(localFile)) { "Không lưu được ${localFile.name}" }
                    }
                    sourceToLocalFiles[sourceId] = localFile
                }

                // Mark all tracks matching sources as offline-ready
                for (t in tracks) {
                    val localMapped = sourceToLocalFiles[t.remoteUriOrFileId]
                    if (localMapped != null && localMapped.exists()) {
                        db.markTrackLocalFile(t.id, localMapped.absolutePath)
                    }
                }

                // --- EXPLODE M4B CHAPTERS INTO DETAILED VIRTUAL CHAPTER ROWS ---
                if (book.category == MediaCategory.AUDIOBOOK && tracks.size == 1) {
                    val m4bFile = sourceToLocalFiles[tracks[0].remoteUriOrFileId]
                    if (m4bFile != null && m4bFile.name.endsWith(".m4a")) {
                        val chapters = M4bChapterParser.parseFromFile(m4bFile.absolutePath)
                        if (chapters.size > 1) {
                            // Each chapter row points at the same local file and uses start and
                            // end offsets. Example: a chapter from 60000 to 90000 ms gets
                            // durationMs 30000, and an end at or before the start gives 0.
                            val newBookTracks = chapters.mapIndexed { chIdx, chap ->
                                tracks[0].copy(
                                    id = "${book.id}_ch_$chIdx",
                                    index = chIdx,
                                    title = chap.title,
                                    durationMs = if (chap.endMs > chap.startMs) chap.endMs - chap.startMs else 0L,
                                    startOffsetMs = chap.startMs,
                                    endOffsetMs = chap.endMs,
                                    localFilePath = m4bFile.absolutePath
                                )
                            }
                            val updatedBook = book.copy(trackCount = newBookTracks.size, isOfflineAvailable = true)
                            db.saveBookWithTracks(updatedBook, newBookTracks)
                        }
                    }
                }

                // The offline flag is set only after every source has been stored and mapped. Any
                // exception before this point skips it.
                db.markBookOfflineStatus(book.id, true)
            } catch (_: Exception) {
            } finally {
                removeProgress(book.id)
                activeJobs.remove(book.id)
            }
        }
        activeJobs[book.id] = job
        job.start()
    }

    fun downloadPlaylist(playlist: MediaPlaylist) {
        if (activeJobs.containsKey(playlist.id)) return
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                updateProgress(playlist.id, 0.01f)
                val items = db.getPlaylistItems(playlist.id)
                if (items.isEmpty()) return@launch

                val targetDir = File(offlineRootDir, playlist.id)
                if (!targetDir.exists()) targetDir.mkdirs()

                val uniqueRemotes = items.map { it.remoteUri }.distinct()
                val remoteToLocal = mutableMapOf<String, File>()

                uniqueRemotes.forEachIndexed { index, remote ->
                    ensureActive()
                    if (remote.startsWith("file://")) {
                        remoteToLocal[remote] = File(Uri.parse(remote).path ?: "")
                        return@forEachIndexed
                    }
                    val firstItem = items.first { it.remoteUri == remote }
                    val ext = extensionForMime(firstItem.mimeType)
                    val localFile = File(targetDir, "pl_media_$index.$ext")

                    if (!localFile.exists() || localFile.length() == 0L) {
                        val partFile = File(targetDir, "pl_media_$index.$ext.part")
                        downloadSingleRemoteToFile(remote, partFile) { progress ->
                            ensureActive()
                            val overall = (index + progress) / uniqueRemotes.size
                            updateProgress(playlist.id, overall.coerceIn(0.01f, 0.99f))
                        }
                        ensureActive()
                        if (localFile.exists()) localFile.delete()
                        check(partFile.renameTo(localFile)) { "Không lưu được ${localFile.name}" }
                    }
                    remoteToLocal[remote] = localFile
                }

                for (item in items) {
                    val mapped = remoteToLocal[item.remoteUri]
                    if (mapped != null && mapped.exists()) {
                        db.markPlaylistItemLocalFile(item.id, mapped.absolutePath)
                    }
                }
                db.markPlaylistOfflineStatus(playlist.id, true)
            } catch (_: Exception) {
            } finally {
                removeProgress(playlist.id)
                activeJobs.remove(playlist.id)
            }
        }
        activeJobs[playlist.id] = job
        job.start()
    }

    fun cancelDownload(targetId: String) {
        // The job is removed from the map before it is cancelled, and its progress is cleared
        // right away. The UI therefore drops the entry without waiting for the coroutine's finally
        // block.
        activeJobs.remove(targetId)?.cancel()
        removeProgress(targetId)
    }

    fun deleteOfflineCopy(bookId: String) {
        cancelDownload(bookId)
        val targetDir = File(offlineRootDir, bookId)
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }
        val tracks = db.getTracksForBook(bookId)
        for (t in tracks) {
            // An empty path marks a track as having no local copy.
            db.markTrackLocalFile(t.id, "")
        }
        val book = db.getBook(bookId)
        // Books from a LOCAL_FOLDER provider keep their offline flag. Only the downloaded folder
        // and the track paths are cleared for them.
        if (book != null && book.provider != CloudProviderType.LOCAL_FOLDER) {
            db.markBookOfflineStatus(bookId, false)
        }
    }

    fun deletePlaylistOfflineCopy(playlistId: String) {
        cancelDownload(playlistId)
        val targetDir = File(offlineRootDir, playlistId)
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }
        val items = db.getPlaylistItems(playlistId)
        for (item in items) {
            db.markPlaylistItemLocalFile(item.id, "")
        }
        db.markPlaylistOfflineStatus(playlistId, false)
    }

    fun clearAllOfflineCache() {
        // Works on the current snapshot of the books and playlists. Only items flagged offline get
        // their database rows reset.
        val allBooks = db.books.value
        allBooks.forEach { b ->
            if (b.provider != CloudProviderType.LOCAL_FOLDER && b.isOfflineAvailable) {
                deleteOfflineCopy(b.id)
            }
        }
        val allPlaylists = db.playlists.value
        allPlaylists.forEach { p ->
            if (p.isOfflineAvailable) {
                deletePlaylistOfflineCopy(p.id)
            }
        }
        // Deleting the whole root also removes folders that no database entry points to, such as
        // the files of half-finished downloads.
        offlineRootDir.deleteRecursively()
    }

    /**
     * The checks run in order on substrings of the MIME type. For example, "audio/mp4" gives m4a,
     * "audio/ogg" gives ogg, and "audio/mpeg" or any unknown type falls back to mp3.
     */
    private fun extensionForMime(mime: String): String = when {
        mime.contains("mp4") -> "m4a"
        mime.contains("webm") -> "webm"
        mime.contains("flac") -> "flac"
        mime.contains("ogg") -> "ogg"
        mime.contains("wav") -> "wav"
        else -> "mp3"
    }

    private fun downloadSingleRemoteToFile(
        remoteUri: String,
        destFile: File,
        onProgress: (Float) -> Unit
    ) {
        // Picks the transfer method from the URI prefix. An unknown prefix throws, and the calling
        // job then ends without marking the item offline.
        if (remoteUri.startsWith("yt://")) {
            val extractor = YouTubeAudioExtractor(driveClient.httpClient)
            val audio = extractor.resolveAudioUrlBlocking(remoteUri)
            val req = Request.Builder()
                .url(audio.streamUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
                .build()
            streamResponseToFile(req, destFile, onProgress)
            return
        }

        if (remoteUri.startsWith("gdrive://")) {
            val path = remoteUri.removePrefix("gdrive://")
            val accId = path.substringBefore('/')
            val fid = path.substringAfter('/')
            // If the account id is not found, a second fixed account id is tried before the call
            // fails.
            val account = db.getAccount(accId) ?: db.getAccount("gd_demo_user") ?: throw IllegalStateException("Không tìm thấy tài khoản Google Drive")
            val mediaUrl = driveClient.buildMediaUrl(account, fid)
            // Only OAuth accounts get a bearer token. For other accounts the Authorization header
            // is left out.
            val accessToken = if (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH) {
                driveClient.getValidAccessTokenBlocking(account.id)
            } else ""
            val reqBuilder = Request.Builder().url(mediaUrl)
            if (accessToken.isNotBlank()) {
                reqBuilder.header("Authorization", "Bearer $accessToken")
            }
            streamResponseToFile(reqBuilder.build(), destFile, onProgress)
            return
        }

        if (remoteUri.startsWith("webdav://")) {
            val path = remoteUri.removePrefix("webdav://")
            val accId = path.substringBefore('/')
            // Everything after the first slash is taken as the full file URL. The account only
            // supplies the credentials.
            val fileUrl = path.substringAfter('/')
            val account = db.getAccount(accId) ?: throw IllegalStateException("Không tìm thấy tài khoản WebDAV")
            val reqBuilder = Request.Builder().url(fileUrl)
            // Basic authentication is sent when either the username or the password is non-blank.
            if (account.username.isNotBlank() || account.password.isNotBlank()) {
                reqBuilder.header("Authorization", Credentials.basic(account.username, account.password))
            }
            streamResponseToFile(reqBuilder.build(), destFile, onProgress)
            return
        }

        if (remoteUri.startsWith("content://") || remoteUri.startsWith("file://")) {
            val uri = Uri.parse(remoteUri)
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                destFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        // A content stream gives no total size, so each chunk reports a fixed 0.5.
                        // The callback still lets cancellation stop the copy between chunks.
                        onProgress(0.5f) // Indeterminate for standard SAF input streams
                    }
                }
            } ?: throw IllegalStateException("Không mở được file từ Google Drive trên máy")
            return
        }
        throw IllegalStateException("Không tải được nguồn này: $remoteUri")
    }

    private fun streamResponseToFile(req: Request, destFile: File, onProgress: (Float) -> Unit) {
        // The use block closes the response even when a status check or a write throws.
        driveClient.httpClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Tải file thất bại (${response.code})")
            }
            val body = response.body ?: throw IllegalStateException("Empty body")
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported for this file.
            val contentLength = body.contentLength()
            body.byteStream().use { inputStream ->
                destFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    var totalRead = 0L
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        if (contentLength > 0) {
                            // Example: after 2 MB of an 8 MB body, the progress value is 0.25.
                            val pc = totalRead.toFloat() / contentLength
                            onProgress(pc.coerceIn(0f, 1f))
                        }
                    }
                }
            }
        }
    }

    private fun updateProgress(id: String, progress: Float) {
        // update applies the change as an atomic compare-and-set, so concurrent jobs writing
        // different ids do not lose each other's entries.
        _downloadProgress.update { it + (id to progress) }
    }

    private fun removeProgress(id: String) {
        _downloadProgress.update { it - id }
    }
}
