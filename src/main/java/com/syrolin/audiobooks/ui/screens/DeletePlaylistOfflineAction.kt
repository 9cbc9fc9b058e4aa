/*
 * Zero-argument action that passes the captured playlist, unchanged, to the offline-delete
 * callback each time it is invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.MediaPlaylist

internal class DeletePlaylistOfflineAction(
    private val onDeletePlaylistOffline: (MediaPlaylist) -> Unit,
    private val playlist: MediaPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        onDeletePlaylistOffline(playlist)
    }
}
