/*
 * A no-argument callback that binds one book to a delete handler and forwards it on each call.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Audiobook

private class DeleteBookAction(
    private val onDeleteBook: (Audiobook) -> Unit,
    private val item: Audiobook,
) : () -> Unit {
    override fun invoke() {
        this.onDeleteBook(this.item)
    }
}
