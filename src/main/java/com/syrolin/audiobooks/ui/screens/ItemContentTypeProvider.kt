package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.DriveItem

/**
 * Content type for the item at a given index; every item uses the default (null).
 */
private class ItemContentTypeProvider(
    private val items: List<DriveItem>
) {
    operator fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here; every valid item shares one null type.
        items[index]
        return null
    }
}
