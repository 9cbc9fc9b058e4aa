/*
 * Index-to-key adapter: applies key to the item at the given index.
 */
package com.syrolin.audiobooks.ui.screens

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
