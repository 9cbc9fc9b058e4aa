/*
 * Zero-argument action that stores the captured playlist in the shared inspecting state; nothing
 * here resets that state to null.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.MutableState

import com.syrolin.audiobooks.model.MediaPlaylist

internal class OpenPlaylistInspector(
    private val playlist: MediaPlaylist,
    private val inspectingPlaylist: MutableState<MediaPlaylist?>
) : Function0<Unit> {
    override operator fun invoke() {
        inspectingPlaylist.value = playlist
    }
}
