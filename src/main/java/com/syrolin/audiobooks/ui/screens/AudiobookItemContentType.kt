/*
 * Turns a list index into a content type by applying contentType to the item at that index.
 */
package com.syrolin.audiobooks.ui.screens

internal class AudiobookItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
