/*
 * Counts a sleep timer down once per second and publishes the remaining seconds. Volume fades over
 * the last five seconds. At zero, playback pauses, volume and timer state reset, and a message is
 * emitted.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.SleepTimerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun AudiobookViewModel.runSleepCountdown(scope: CoroutineScope, totalSecs: Int) {
    var remaining = totalSecs
    while (remaining > 0 && scope.isActive) {
        delay(1000)
        remaining--
        _sleepTimer.value = SleepTimerState(true, remaining, false)
        // Fade out the volume during the last five seconds
        if (remaining in 1..5) {
            // Volume drops in steps of 0.2; at 4 seconds left it is 0.8.
            mediaController?.volume = remaining / 5f
        }
    }
    // Leaving early through an inactive scope skips the pause; a totalSecs of 0 pauses at once.
    if (remaining <= 0) {
        mediaController?.pause()
        mediaController?.volume = 1f
        _sleepTimer.value = SleepTimerState()
        emitMessage("Đã tự động dừng phát theo Hẹn giờ.")
    }
}
