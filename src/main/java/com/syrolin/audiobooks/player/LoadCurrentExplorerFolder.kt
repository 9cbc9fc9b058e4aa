/*
 * Lists one cloud folder into the explorer state, using the WebDAV client for WebDAV accounts and
 * otherwise the drive client with the state's mode and search query.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType

import kotlinx.coroutines.flow.update

suspend fun loadCurrentExplorerFolder(account: CloudAccount, model: AudiobookViewModel, folderId: String, state: CloudExplorerState) {
    try {
        val items = if (account.provider == CloudProviderType.WEBDAV) {
            model.webDavClient.listDirectory(account, folderId)
        } else {
            model.driveClient.listFolder(account, folderId, state.mode, state.searchQuery)
        }
        model._explorer.update { it.copy(items = items, isLoading = false, statusMessage = null) }
    } catch (e: Throwable) {
        // The list is cleared so stale items don't stay shown, and the error text becomes the
        // status.
        model._explorer.update { it.copy(items = emptyList(), isLoading = false, statusMessage = e.message) }
    }
}
