/*
 * A no-argument callback that binds one book to the offline-delete handler and forwards that book
 * whenever it is invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Audiobook

private class DeleteBookOfflineAction(
    private val onDeleteBookOffline: (Audiobook) -> Unit,
    private val item: Audiobook,
) : () -> Unit {
    override fun invoke() {
        this.onDeleteBookOffline(this.item)
    }
}
