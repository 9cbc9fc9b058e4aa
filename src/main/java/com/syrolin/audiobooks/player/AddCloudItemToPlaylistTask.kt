/*
 * Turns one cloud drive entry into playlist tracks and saves them. A single file becomes one
 * track. A folder is listed through the WebDAV or Drive client, and only its direct audio files
 * are kept. Each track gets a random short id, a remote URI whose scheme follows the account's
 * provider, and an audio/mpeg fallback MIME type. Any failure while listing or saving is caught
 * and shown as a message instead of being thrown.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.PlaylistTrackItem
import java.util.UUID

class AddCloudItemToPlaylistTask(
    private val driveItem: DriveItem,
    private val account: CloudAccount,
    private val model: AudiobookViewModel,
    private val playlistId: String
) {
    suspend fun run() {
        // runCatching also catches CancellationException, so a cancelled coroutine is reported as
        // a failed add rather than rethrown.
        val result = runCatching {
            val newTracks = if (!driveItem.isFolder) {
                listOf(
                    PlaylistTrackItem(
                        id = "pli_${UUID.randomUUID().toString().take(8)}",
                        playlistId = playlistId,
                        index = 0,
                        title = AudioFileUtils.cleanTrackTitle(driveItem.name),
                        artistOrSource = account.email.ifBlank { account.displayName },
                        accountId = account.id,
                        remoteUri = if (account.provider == CloudProviderType.WEBDAV) "webdav://${account.id}/${driveItem.id}" else "gdrive://${account.id}/${driveItem.id}",
                        mimeType = driveItem.mimeType.ifBlank { "audio/mpeg" },
                        sizeBytes = driveItem.sizeBytes
                    )
                )
            } else {
                // Any provider other than WEBDAV is treated as Drive, both here and when the
                // remote URI is built.
                val children = if (account.provider == CloudProviderType.WEBDAV) {
                    model.webDavClient.listDirectory(account, driveItem.id)
                } else {
                    model.driveClient.listFolder(account, driveItem.id, "folder")
                }
                // Subfolders and non-audio entries are dropped. An empty folder still reaches
                // addItemsToPlaylist and reports a count of 0.
                children.filter { !it.isFolder && AudioFileUtils.isAudioFile(it.name, it.mimeType) }.map { child ->
                    PlaylistTrackItem(
                        id = "pli_${UUID.randomUUID().toString().take(8)}",
                        playlistId = playlistId,
                        index = 0,
                        title = AudioFileUtils.cleanTrackTitle(child.name),
                        artistOrSource = "${driveItem.name} (${account.email.ifBlank { account.displayName }})",
                        accountId = account.id,
                        remoteUri = if (account.provider == CloudProviderType.WEBDAV) "webdav://${account.id}/${child.id}" else "gdrive://${account.id}/${child.id}",
                        mimeType = child.mimeType.ifBlank { "audio/mpeg" },
                        sizeBytes = child.sizeBytes
                    )
                }
            }
            // The count is returned only after the save completes, so a storage error skips the
            // success message.
            model.db.addItemsToPlaylist(playlistId, newTracks)
            newTracks.size
        }
        result.onSuccess { count ->
            model.emitMessage("Đã thêm $count mục vào Playlist!")
        }
        result.onFailure { e ->
            model.emitMessage("Không thêm được vào Playlist: ${e.message}")
        }
    }
}
