/*
 * Holds a chapter title plus start and end in milliseconds; the parser uses end -1 when unknown.
 */
package com.syrolin.audiobooks.cloud

data class ParsedChapter(
    val title: String,
    val startMs: Long,
    val endMs: Long
)
