/*
 * Content-type function that returns null for every item.
 */
package com.syrolin.audiobooks.ui.screens

private object BookmarkNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
