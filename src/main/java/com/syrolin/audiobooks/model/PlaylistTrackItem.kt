/*
 * Holds one playlist track as an immutable value, where only id, playlistId, index, title and
 * remoteUri must be passed and every other field has a default.
 */
package com.syrolin.audiobooks.model

data class PlaylistTrackItem(
    val id: String,
    val playlistId: String,
    val index: Int,
    val title: String,
    val artistOrSource: String = "",
    val accountId: String = "",
    val remoteUri: String,
    val mimeType: String = "audio/mpeg",
    val sizeBytes: Long = 0L,
    val durationMs: Long = 0L,
    val startOffsetMs: Long = 0L,
    val endOffsetMs: Long = -1L,
    val localFilePath: String = ""
)
