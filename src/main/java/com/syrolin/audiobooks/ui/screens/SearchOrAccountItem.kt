/*
 * Chooses the empty-list content for a lazy list item. When the source is YouTube it shows a
 * YouTube search card, and otherwise it shows an empty-state card with account options. Its
 * lambdas write into the mutable states they were given, so the surrounding screen reacts through
 * recomposition instead of through return values.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchOrAccountItem(
    private val isYouTube: Boolean,
    private val subFilter: MutableState<String>,
    private val onSearchYouTube: (String) -> Unit,
    private val isMusic: Boolean,
    private val onSelectAccountMode: (String, String) -> Unit,
    private val onPickFromAndroidGDriveApp: () -> Unit,
    private val ytQueryInput: MutableState<String>,
    private val showAddAccountDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        if (this.isYouTube) {
            YouTubeEmptySearchCard(
                0,
                { this.subFilter.value = "yt_search" },
                { q ->
                    this.ytQueryInput.value = q
                    this.subFilter.value = "yt_search"
                    this.onSearchYouTube(q)
                },
            )
        } else {
            EmptyStateCard(
                this.isMusic,
                {
                    // The two reader options differ only in their account key, and both request
                    // folder mode.
                    onSelectAccountMode("gd_reader_one", "folder")
                },
                {
                    onSelectAccountMode("gd_reader_two", "folder")
                },
                {
                    // This only flips shared state to open the add-account dialog; no account is
                    // created here.
                    this.showAddAccountDialog.value = true
                },
                this.onPickFromAndroidGDriveApp,
            )
        }
    }
}
