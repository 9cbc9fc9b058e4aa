/*
 * Adapts an item-based contentType function to index lookups by reading the item at each index.
 */
package com.syrolin.audiobooks.ui.screens

private class BookmarkContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
