/*
 * Draws a 15dp decorative icon for one account, picking the glyph from provider type and token
 * presence and the tint from token presence alone.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.EmeraldOffline

class AccountProviderIcon(
    private val acc: CloudAccount,
    private val hasToken: Boolean
) {
    @Composable
    operator fun invoke() {
        // WEBDAV is checked first, so WebDAV accounts show Dns even with a token; others show
        // CloudDone with a token, Key without.
        val icon = when {
            acc.provider == CloudProviderType.WEBDAV -> Icons.Rounded.Dns
            hasToken -> Icons.Rounded.CloudDone
            else -> Icons.Rounded.Key
        }
        // Tint ignores provider: a WebDAV account with a token gets Dns in EmeraldOffline.
        val tint = when {
            hasToken -> EmeraldOffline
            else -> AmberAccent
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.Companion.size(15.dp),
            tint = tint
        )
    }
}
