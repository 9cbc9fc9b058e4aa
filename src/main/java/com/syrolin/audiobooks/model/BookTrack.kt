/*
 * Describes one audio track of a book, tied to it by bookId and ordered by index, with its remote
 * source, optional local copy and a start and end offset.
 */
package com.syrolin.audiobooks.model

data class BookTrack(
    val id: String,
    val bookId: String,
    val index: Int,
    val title: String,
    val remoteUriOrFileId: String,
    val mimeType: String = "audio/mpeg",
    val sizeBytes: Long = 0,
    val durationMs: Long = 0,
    val startOffsetMs: Long = 0,
    val endOffsetMs: Long = -1,
    val localFilePath: String = "",
    val isFinished: Boolean = false
)
