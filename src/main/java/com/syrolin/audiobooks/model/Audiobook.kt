/*
 * Holds one library entry: where the book's files sit with a cloud provider, its display data, and
 * saved playback progress as track index, position and speed, with unset numbers at zero.
 */
package com.syrolin.audiobooks.model

/**
 * addedAt is stamped with wall-clock milliseconds at construction, and copy() keeps that stamp
 * unless it is passed again.
 */
data class Audiobook(
    val id: String,
    val title: String,
    val author: String,
    val accountId: String,
    val provider: CloudProviderType,
    val remoteFolderId: String,
    val category: MediaCategory = MediaCategory.AUDIOBOOK,
    val coverUrl: String = "",
    val localCoverPath: String = "",
    val totalDurationMs: Long = 0,
    val trackCount: Int = 0,
    val currentTrackIndex: Int = 0,
    val currentPositionMs: Long = 0,
    val playbackSpeed: Float = 1.0f,
    val isFinished: Boolean = false,
    val isOfflineAvailable: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val lastPlayedAt: Long = 0
)
