/*
 * Holds one immutable snapshot of what the player screen shows (source, queue, position and
 * playback flags), and the defaults describe a player with nothing loaded.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.MediaCategory

data class ActivePlayerUiState(
    val sourceId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val coverUrl: String = "",
    val category: MediaCategory = MediaCategory.AUDIOBOOK,
    val isOfflinePlaying: Boolean = false,
    val queue: List<QueueDisplayTrack> = emptyList(),
    val currentTrackIndex: Int = 0,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0L,
    val currentDurationMs: Long = 0L,
    val playbackSpeed: Float = 1f,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = 0,
    val errorMessage: String? = null,
) {
    /**
     * True only when sourceId holds a non-whitespace character, so the default state and a blank
     * id both report no media.
     */
    val hasMedia: Boolean get() = sourceId.isNotBlank()
}
