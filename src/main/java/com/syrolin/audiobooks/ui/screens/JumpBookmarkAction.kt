/*
 * Zero-argument action that forwards the captured bookmark object, not its id, to the jump
 * callback.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Bookmark

internal class JumpBookmarkAction(
    private val onJumpBookmark: (Bookmark) -> Unit,
    private val bookmark: Bookmark
) : Function0<Unit> {
    override operator fun invoke() {
        onJumpBookmark(bookmark)
    }
}
