/*
 * Zero-argument action that passes the captured playlist, whole, to the delete callback when
 * invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.MediaPlaylist

internal class DeletePlaylistAction(
    private val onDeletePlaylist: (MediaPlaylist) -> Unit,
    private val playlist: MediaPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        onDeletePlaylist(playlist)
    }
}
