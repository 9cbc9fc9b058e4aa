/*
 * Display data for one queue row; subtitle and duration default to empty and zero.
 */
package com.syrolin.audiobooks.player

data class QueueDisplayTrack(
    val index: Int,
    val title: String,
    val subtitle: String = "",
    val durationMs: Long = 0L
)
