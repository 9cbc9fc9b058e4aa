/*
 * Immutable state for a cloud drive browser; each breadcrumb pairs a key with a label, and the
 * default trail holds only root.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.DriveItem

data class CloudExplorerState(
    val selectedAccountId: String = "",
    val mode: String = "folder",
    val breadcrumbs: List<Pair<String, String>> = listOf("root" to "My Drive"),
    val items: List<DriveItem> = emptyList(),
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val statusMessage: String? = null
)
