/*
 * Adapts an item-based key function to index lookups, and an out-of-range index throws.
 */
package com.syrolin.audiobooks.ui.screens

private class PlaylistKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
