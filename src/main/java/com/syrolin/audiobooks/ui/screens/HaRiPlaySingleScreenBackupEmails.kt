package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syrolin.audiobooks.player.VaultSyncUiState

internal fun selectBackupEmails(
    vaultState: VaultSyncUiState,
    selectedEmails: SnapshotStateList<String>,
) {
    // Seeds only an empty selection, so later calls never replace a user's picks, and take(2) caps
    // it.
    if (vaultState.unlockedAccounts.isNotEmpty() && selectedEmails.isEmpty()) {
        vaultState.unlockedAccounts.take(2).forEach { selectedEmails.add(it.email) }
    }
}
