/*
 * Renders the label of the upgrade download button: a download icon, a 6dp gap, then text chosen
 * from the upgrade state passed in at construction. The composable is an extension on RowScope, so
 * it can only be called inside Row-based content such as a button's.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.player.UpgradeUiState

class UpgradeDownloadButtonText(
    private val upgradeState: UpgradeUiState
) {
    @Composable
    fun RowScope.UpgradeDownloadButtonText() {
        // The icon has no content description, so the text alone describes the action.
        Icon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF061320))
        Spacer(Modifier.width(6.dp))
        Text(
            text = when {
                upgradeState.isDownloading -> "Đang kéo bản mới về..."
                upgradeState.hasNewerVersion -> "Kéo bản v${upgradeState.remoteVersionName} về & Cài đặt ngay"
                else -> "Kéo bản mới về & Cài đặt ngay"
            },
            color = Color(0xFF061320),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
