/*
 * A no-argument callback that stores its captured book in the given mutable state, making it the
 * add-to-playlist target.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.Audiobook

private class AddToPlaylistAction(
    private val item: Audiobook,
    private val addToPlaylistBookTarget: MutableState<Audiobook?>,
) : () -> Unit {
    override fun invoke() {
        this.addToPlaylistBookTarget.value = this.item
    }
}
