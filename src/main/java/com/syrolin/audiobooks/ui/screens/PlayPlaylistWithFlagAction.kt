/*
 * Like PlayPlaylistAction, but passes true as the play callback's Boolean argument for the
 * captured playlist.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.MediaPlaylist

internal class PlayPlaylistWithFlagAction(
    private val onPlayPlaylist: (MediaPlaylist, Boolean) -> Unit,
    private val playlist: MediaPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        onPlayPlaylist(playlist, true)
    }
}
