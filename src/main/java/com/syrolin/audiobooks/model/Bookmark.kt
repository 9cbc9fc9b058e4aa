/*
 * Bookmark data: a saved playback position with its note and creation time.
 */
package com.syrolin.audiobooks.model

data class Bookmark(
    val id: String,
    val bookId: String,
    val bookTitle: String = "",
    val trackIndex: Int,
    val trackTitle: String,
    val positionMs: Long,
    val note: String,
    val createdAt: Long = System.currentTimeMillis()
)
