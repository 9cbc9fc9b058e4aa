package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.DriveItem

/**
 * Key for the item at a given index, computed from the index and the item.
 */
private class ItemKeyProvider(
    private val items: List<DriveItem>,
    private val key  : (Int, DriveItem) -> Any
) {
    /**
     * An index outside items throws; the key sees both index and item.
     */
    operator fun invoke(index: Int): Any = key(index, items[index])
}
