/*
 * Immutable search result in which url, videoId, title and uploaderName are required and the rest
 * default to zero, empty or false.
 */
package com.syrolin.audiobooks.model

data class YouTubeSearchItem(
    val url: String,
    val videoId: String,
    val title: String,
    val uploaderName: String,
    val durationSec: Long = 0L,
    val thumbnailUrl: String = "",
    val isPlaylist: Boolean = false,
    val streamCount: Long = 0L,
)
