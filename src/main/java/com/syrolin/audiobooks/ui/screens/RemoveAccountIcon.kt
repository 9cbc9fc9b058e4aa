/*
 * Draws a 14dp close icon that removes its account when tapped, by building a RemoveAccountAction
 * from the callback and the account.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrolin.audiobooks.model.CloudAccount

class RemoveAccountIcon(
    private val onRemoveAccount: (String) -> Unit,
    private val acc: CloudAccount
) {
    @Composable
    operator fun invoke() {
        // The action is remembered with onRemoveAccount and acc as keys, so recomposition reuses
        // the same click handler until either changes; a new account or callback yields a fresh
        // action.
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Gỡ tài khoản",
            modifier = Modifier.Companion
                .size(14.dp)
                .clickable(
                    enabled = true,
                    onClick = remember(onRemoveAccount, acc) { RemoveAccountAction(onRemoveAccount, acc) }
                )
        )
    }
}
