/*
 * Content-type function that returns null for every item, whatever is passed in.
 */
package com.syrolin.audiobooks.ui.screens

internal object LibraryNullItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
