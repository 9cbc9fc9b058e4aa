/*
 * Shows the upgrade state's status message as small emerald text with 8dp padding.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.player.UpgradeUiState
import com.syrolin.audiobooks.ui.theme.EmeraldOffline

class UpgradeStatusText(
    private val upgradeState: UpgradeUiState
) {

    @Composable
    fun UpgradeStatusText() {
        Text(
            text = upgradeState.statusMessage.orEmpty(),
            modifier = Modifier.padding(8.dp),
            color = EmeraldOffline,
            fontSize = 12.sp
        )
    }
}
