/*
 * Zero-argument action that hands the captured bookmark's id, not the bookmark itself, to the
 * delete callback.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Bookmark

internal class DeleteBookmarkAction(
    private val onDeleteBookmark: (String) -> Unit,
    private val bookmark: Bookmark
) : Function0<Unit> {
    override operator fun invoke() {
        onDeleteBookmark(bookmark.id)
    }
}
