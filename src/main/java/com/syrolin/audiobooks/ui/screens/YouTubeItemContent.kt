/*
 * Renders one YouTube search result row of a lazy list. Called with the scope and an index, it
 * fetches the result and passes YouTubeResultRowCard three remembered handlers. Two of them call
 * onImportOrPlayYouTube with the item's url, and the third stores that url in the shared
 * MutableState.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrolin.audiobooks.model.YouTubeSearchItem

internal class YouTubeItemContent(
    private val items: List<YouTubeSearchItem>,
    private val onImportOrPlayYouTube: (String, Boolean, Boolean, String?) -> Unit,
    private val addToPlaylistYouTubeUrlTarget: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, it: Int) {
        val item = items[it]
        // The primary and secondary actions differ only in the third argument, which is true here
        // and false below.
        val onPrimaryAction = remember(onImportOrPlayYouTube, item) {
            { onImportOrPlayYouTube(item.url, false, true, null) }
        }
        val onSecondaryAction = remember(onImportOrPlayYouTube, item) {
            { onImportOrPlayYouTube(item.url, false, false, null) }
        }
        val onAddToPlaylist = remember(item) {
            { addToPlaylistYouTubeUrlTarget.value = item.url }
        }
        YouTubeResultRowCard(
            item,
            onPrimaryAction,
            onSecondaryAction,
            onAddToPlaylist
        )
    }
}
