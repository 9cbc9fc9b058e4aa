/*
 * A no-argument callback that binds one book to the download handler and forwards that book
 * whenever it is invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Audiobook

private class DownloadBookAction(
    private val onDownloadBook: (Audiobook) -> Unit,
    private val item: Audiobook,
) : () -> Unit {
    override fun invoke() {
        this.onDownloadBook(this.item)
    }
}
