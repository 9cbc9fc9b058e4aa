/*
 * Imports one cloud audio file as a one-track book and plays it. For WebDAV it builds the book and
 * track itself and saves them with db; other providers go through driveClient. Success calls
 * playBook with autoPlay, and failures become a message.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import kotlinx.coroutines.CancellationException

/**
 * Import 1 file audio đơn lẻ rồi phát luôn. WebDAV: tạo trực tiếp 1 book có 1 track và lưu vào DB;
 * provider khác: import qua `driveClient`.
 */
internal suspend fun AudiobookViewModel.importAndPlaySingleCloudFile(
    acc: CloudAccount,
    effectiveCategory: MediaCategory,
    item: DriveItem
) {
    runCatching {
        if (acc.provider == CloudProviderType.WEBDAV) {
            // The unsigned hashCode keeps the id free of a minus sign, e.g. -1 becomes 4294967295,
            // and the same item and category always give the same id.
            val bookId = "wdfile_${effectiveCategory.name}_${item.id.hashCode().toUInt().toString()}"
            val audiobook = Audiobook(
                id = bookId,
                title = AudioFileUtils.cleanTrackTitle(item.name),
                author = acc.displayName,
                accountId = acc.id,
                provider = CloudProviderType.WEBDAV,
                remoteFolderId = item.id,
                category = effectiveCategory,
                trackCount = 1
            )
            // Index 0 and the "_0" suffix match trackCount = 1, and a blank mimeType falls back to
            // audio/mpeg.
            val track = BookTrack(
                id = "${bookId}_0",
                bookId = bookId,
                index = 0,
                title = AudioFileUtils.cleanTrackTitle(item.name),
                remoteUriOrFileId = "webdav://${acc.id}/${item.id}",
                mimeType = item.mimeType.ifBlank { "audio/mpeg" },
                sizeBytes = item.sizeBytes
            )
            db.saveBookWithTracks(audiobook, listOf(track))
            audiobook
        } else {
            // A null result is turned into an exception so it reaches onFailure.
            driveClient.importSingleFileAsCollection(acc, item, effectiveCategory)
                ?: throw IllegalStateException("Không lưu được \"${item.name}\".")
        }
    }.onSuccess { book ->
        playBook(book, autoPlay = true)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // Only failures that are not cancellations reach this line, because runCatching also
        // catches CancellationException and the line above rethrows it.
        emitMessage("Không phát được file: ${e.message}")
    }
}
