/*
 * A no-argument callback that binds one book to the toggle-finished handler and forwards it
 * whenever it is invoked.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.Audiobook

private class ToggleFinishedAction(
    private val onToggleFinished: (Audiobook) -> Unit,
    private val item: Audiobook,
) : () -> Unit {
    override fun invoke() {
        this.onToggleFinished(this.item)
    }
}
