/*
 * Writes the wall-clock time into the state once a second, and stops only when the calling
 * coroutine is cancelled.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.MutableLongState

import com.syrolin.audiobooks.cloud.HaRiVaultAccount

import kotlinx.coroutines.delay

internal suspend fun MutableLongState.tickVaultClock(vaultHelper: HaRiVaultAccount?) {
    // With a null helper or a blank secret it returns without ever ticking.
    if (vaultHelper?.totpSecret.isNullOrBlank()) return
    while (true) {
        value = System.currentTimeMillis()
        delay(1_000)
    }
}
