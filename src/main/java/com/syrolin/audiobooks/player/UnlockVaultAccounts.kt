/*
 * Unlocks a vault bundle with the master password and returns its accounts through vaultClient.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.VaultBundlePayload

internal fun AudiobookViewModel.unlockVaultAccounts(
    bundle: VaultBundlePayload,
    masterPassword: String,
): List<HaRiVaultAccount> {
    return vaultClient.unlockAndExtractAccounts(bundle, masterPassword)
}
