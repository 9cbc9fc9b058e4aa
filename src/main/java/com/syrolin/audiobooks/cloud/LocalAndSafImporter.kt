/*
 * Turns audio that the user picked through the Android storage framework into stored books with
 * ordered tracks. Single picked files become one book with a random id, while a picked folder tree
 * becomes one book per folder that holds audio, with an id derived from the folder URI. Both paths
 * sort tracks with the natural comparator from AudioFileUtils, number them from zero, build track
 * ids as bookId plus index, and hand book and tracks to db.saveBookWithTracks together. All work
 * runs on the IO dispatcher.
 */
package com.syrolin.audiobooks.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.syrolin.audiobooks.data.AudiobookDatabase
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalAndSafImporter(
    private val context: Context,
    private val db: AudiobookDatabase
) {
    suspend fun importPickedAudioUris(
        uris: List<Uri>,
        category: MediaCategory,
        customTitle: String = "",
        customAuthor: String = "Google Drive (Trên máy)"
    ): Audiobook? = withContext(Dispatchers.IO) {
        data class PickedMeta(val uri: Uri, val name: String, val size: Long, val mime: String)

        if (uris.isEmpty()) return@withContext null

        val pickedList = uris.map { uri ->
            runCatching {
                // Taking a persistable grant throws if the URI was not granted as persistable;
                // runCatching lets the import go on with whatever access the picker gave.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            var name = uri.lastPathSegment ?: "track.mp3"
            var size = 0L
            // Name and size come from the provider's OpenableColumns row. If a column is missing
            // or null, the name falls back to the last path segment and the size stays 0.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0) name = cursor.getString(nameIdx) ?: name
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                }
            }
            val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
            PickedMeta(uri, name, size, mime)
        }.sortedWith(compareBy(AudioFileUtils.naturalStringComparator) { it.name })

        if (pickedList.isEmpty()) return@withContext null

        // A custom title wins when it is not blank. With several files, the first track's cleaned
        // name is cut at a chapter, part or track word plus digits: a cleaned name "Dune - Chapter
        // 01" loses "Chapter 01", then the trailing " -" is trimmed, leaving "Dune".
        val bookTitle = customTitle.trim().ifBlank {
            if (pickedList.size == 1) {
                AudioFileUtils.cleanTrackTitle(pickedList[0].name)
            } else {
                val cleaned = AudioFileUtils.cleanTrackTitle(pickedList[0].name)
                val strippedNumbers = cleaned.replace(Regex("(?i)(chương|chapter|part|track|tập)\\s*\\d+.*"), "").trim(' ', '-', '_', '.')
                // If nothing is left after stripping, a generic title that includes the track
                // count is used.
                strippedNumbers.ifBlank { if (category == MediaCategory.MUSIC) "Tuyển tập Nhạc GDrive (${pickedList.size} bài)" else "Sách nói GDrive (${pickedList.size} phần)" }
            }
        }

        val prefix = if (category == MediaCategory.MUSIC) "safmus" else "safbook"
        // The id uses the first 10 characters of a random UUID, so importing the same files twice
        // gives two separate books.
        val bookId = "${prefix}_${UUID.randomUUID().toString().take(10)}"

        val tracks = pickedList.mapIndexed { index, pm ->
            BookTrack(
                id = "${bookId}_$index",
                bookId = bookId,
                index = index,
                title = AudioFileUtils.cleanTrackTitle(pm.name),
                remoteUriOrFileId = pm.uri.toString(),
                mimeType = pm.mime,
                sizeBytes = pm.size
            )
        }

        val book = Audiobook(
            id = bookId,
            title = bookTitle,
            author = customAuthor,
            accountId = "android_saf",
            provider = CloudProviderType.GOOGLE_DRIVE_SAF,
            remoteFolderId = pickedList.first().uri.toString(),
            category = category,
            trackCount = tracks.size,
            playbackSpeed = if (category == MediaCategory.AUDIOBOOK) db.settings.value.defaultSpeed else 1.0f
        )

        db.saveBookWithTracks(book, tracks)
        // The book is read back from the database after saving, so the caller gets the stored row.
        db.getBook(bookId)
    }

    /**
     * Scans only the tree root and its direct subfolders, not deeper levels. It returns how many
     * folders were saved as books.
     */
    suspend fun importFolderTree(treeUri: Uri, category: MediaCategory): Int = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val parentDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext 0
        var importedCount = 0

        val children = parentDoc.listFiles()
        // Audio files that sit directly in the root form their own book, separate from any
        // subfolder books.
        val directFiles = children.filter { it.isFile && AudioFileUtils.isAudioFile(it.name ?: "", it.type ?: "") }
        if (directFiles.isNotEmpty()) {
            if (saveDocumentFolderAsBook(parentDoc, directFiles, category, "Thư mục máy")) {
                importedCount++
            }
        }

        val subDirs = children.filter { it.isDirectory }
        for (subDir in subDirs) {
            val subFiles = subDir.listFiles().filter { it.isFile && AudioFileUtils.isAudioFile(it.name ?: "", it.type ?: "") }
            if (subFiles.isNotEmpty()) {
                // Books made from subfolders take the root folder's name as author.
                if (saveDocumentFolderAsBook(subDir, subFiles, category, parentDoc.name ?: "Thư mục máy")) {
                    importedCount++
                }
            }
        }
        return@withContext importedCount
    }

    private fun saveDocumentFolderAsBook(
        folder: DocumentFile,
        audioDocs: List<DocumentFile>,
        category: MediaCategory,
        defaultAuthor: String
    ): Boolean {
        val sorted = audioDocs.sortedWith(compareBy(AudioFileUtils.naturalStringComparator) { it.name ?: "" })
        // The first file in the folder that matches as a cover image becomes the cover, and
        // audio-only folders get an empty cover URL.
        val coverDoc = folder.listFiles().find { it.isFile && AudioFileUtils.isCoverImage(it.name ?: "", it.type ?: "") }

        val prefix = if (category == MediaCategory.MUSIC) "locmus" else "locbook"
        // The id is hashed from the folder URI, so the same folder yields the same id on every
        // import. toUInt turns a negative hash such as -1 into 4294967295, which keeps a minus
        // sign out of the id.
        val bookId = "${prefix}_" + folder.uri.toString().hashCode().toUInt().toString()

        val tracks = sorted.mapIndexed { index, doc ->
            BookTrack(
                id = "${bookId}_$index",
                bookId = bookId,
                index = index,
                title = AudioFileUtils.cleanTrackTitle(doc.name ?: "Track ${index + 1}"),
                remoteUriOrFileId = doc.uri.toString(),
                mimeType = doc.type ?: "audio/mpeg",
                sizeBytes = doc.length()
            )
        }

        // A folder with no name falls back to a title chosen by category.
        val title = folder.name ?: if (category == MediaCategory.MUSIC) "Album Nhạc" else "Audiobook"
        val book = Audiobook(
            id = bookId,
            title = title,
            author = defaultAuthor,
            accountId = "local_storage",
            provider = CloudProviderType.LOCAL_FOLDER,
            remoteFolderId = folder.uri.toString(),
            category = category,
            coverUrl = coverDoc?.uri?.toString() ?: "",
            trackCount = tracks.size,
            playbackSpeed = if (category == MediaCategory.AUDIOBOOK) db.settings.value.defaultSpeed else 1.0f
        )
        db.saveBookWithTracks(book, tracks)
        return true
    }
}
