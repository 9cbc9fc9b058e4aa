/*
 * Immutable sleep-timer snapshot whose no-argument default is inactive with zero seconds left.
 */
package com.syrolin.audiobooks.model

data class SleepTimerState(
    val isActive: Boolean = false,
    val remainingSeconds: Int = 0,
    val stopAtEndOfTrack: Boolean = false,
)
