/*
 * Renders one audiobook row of a lazy list. The instance acts as the item-content lambda: it is
 * called with the list scope and an index, looks up that book and its download progress, and
 * passes CollectionRowCard the row settings and six click handlers. Each handler is remembered, so
 * recomposition reuses the same lambda until its callback or the book changes.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.syrolin.audiobooks.model.Audiobook

internal class AudiobookItemContent(
    private val items: List<Audiobook>,
    private val modeAccent: Color,
    private val categoryResumes: Boolean,
    private val downloadProgress: Map<String,Float>,
    private val onPlayBook: (Audiobook) -> Unit,
    private val onDownloadBook: (Audiobook) -> Unit,
    private val onDeleteBookOffline: (Audiobook) -> Unit,
    private val onToggleFinished: (Audiobook) -> Unit,
    private val onDeleteBook: (Audiobook) -> Unit,
    private val addToPlaylistBookTarget: MutableState<Audiobook?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range makes the list throw
        // IndexOutOfBoundsException.
        val book = items[index]
        val localModeAccent = modeAccent
        val localCategoryResumes = categoryResumes
        // This is null when the map holds no entry for book.id.
        val localDownloadProgress = downloadProgress[book.id]
        val onPlay = remember(onPlayBook, book) {
            { onPlayBook(book) }
        }
        // This is keyed on book alone. Instead of calling a callback, the handler writes the book
        // into the shared MutableState, and whatever reads addToPlaylistBookTarget then sees it.
        val onAddToPlaylist = remember(book) {
            { addToPlaylistBookTarget.value = book }
        }
        val onDownload = remember(onDownloadBook, book) {
            { onDownloadBook(book) }
        }
        val onDeleteOffline = remember(onDeleteBookOffline, book) {
            { onDeleteBookOffline(book) }
        }
        val onToggle = remember(onToggleFinished, book) {
            { onToggleFinished(book) }
        }
        val onDelete = remember(onDeleteBook, book) {
            { onDeleteBook(book) }
        }
        CollectionRowCard(
            book,
            localModeAccent,
            localCategoryResumes,
            localDownloadProgress,
            onPlay,
            onAddToPlaylist,
            onDownload,
            onDeleteOffline,
            onToggle,
            onDelete
        )
    }
}
