/*
 * A no-argument callback that binds one book to the play handler and forwards it on each call.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Audiobook

private class PlayBookAction(
    private val onPlayBook: (Audiobook) -> Unit,
    private val item: Audiobook,
) : () -> Unit {
    override fun invoke() {
        this.onPlayBook(this.item)
    }
}
