/*
 * Packages removal of one account as a no-argument callback that hands acc.id to onRemoveAccount.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.CloudAccount

class RemoveAccountAction(
    private val onRemoveAccount: (String) -> Unit,
    private val acc: CloudAccount
) : Function0<Unit> {
    override fun invoke() {
        onRemoveAccount(acc.id)
    }
}
