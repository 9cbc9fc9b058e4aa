/*
 * Zero-argument action that forwards the captured playlist to the download callback each time it
 * is invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.MediaPlaylist

internal class DownloadPlaylistAction(
    private val onDownloadPlaylist: (MediaPlaylist) -> Unit,
    private val playlist: MediaPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        onDownloadPlaylist(playlist)
    }
}
