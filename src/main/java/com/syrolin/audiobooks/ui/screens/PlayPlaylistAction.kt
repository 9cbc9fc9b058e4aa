/*
 * Calls the play callback with the captured playlist and the callback's Boolean argument fixed to
 * false.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.MediaPlaylist

internal class PlayPlaylistAction(
    private val onPlayPlaylist: (MediaPlaylist, Boolean) -> Unit,
    private val playlist: MediaPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        onPlayPlaylist(playlist, false)
    }
}
