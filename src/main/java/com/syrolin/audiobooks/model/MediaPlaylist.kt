/*
 * Immutable playlist record holding resume position, track index and speed; createdAt defaults to
 * the construction time in epoch milliseconds.
 */
package com.syrolin.audiobooks.model

data class MediaPlaylist(
    val id: String,
    val name: String,
    val category: MediaCategory,
    val itemCount: Int = 0,
    val currentTrackIndex: Int = 0,
    val currentPositionMs: Long = 0,
    val playbackSpeed: Float = 1.0f,
    val isOfflineAvailable: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val lastPlayedAt: Long = 0
)
