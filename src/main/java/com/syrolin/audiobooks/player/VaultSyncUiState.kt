/*
 * Holds one immutable snapshot of the vault sync screen. Every field defaults to an idle or empty
 * value, and both messages stay null until set.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.cloud.HaRiVaultAccount

data class VaultSyncUiState(
    val isLoading: Boolean = false,
    val loadedSourceLabel: String = "",
    val hint: String = "",
    val entryCount: Int = 0,
    val hasPendingBundle: Boolean = false,
    val unlockedAccounts: List<HaRiVaultAccount> = emptyList(),
    val errorMessage: String? = null,
    val statusMessage: String? = null,
)
