/*
 * Renders the upgrade panel entirely from one UpgradeUiState snapshot: a version card, an optional
 * checking spinner, error and status panels, download progress, the changelog and the action
 * buttons. Apart from the scroll position it keeps no state, so each section appears or disappears
 * only when the caller recomposes it with a new state. Clicks go straight to the four
 * caller-supplied lambdas. While isDownloading is true, the pull and refresh buttons are disabled
 * and the ready-APK install button is hidden, but the browser download button stays usable. Two
 * private helpers add padding around content and draw the error text.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.player.UpgradeUiState
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.TextSecondary

@Composable
internal fun UpgradeCenterModalContent(
    upgradeState: UpgradeUiState,
    onPullAndInstall: () -> Unit,
    onInstallReadyApk: () -> Unit,
    onRefreshInfo: () -> Unit,
    onOpenBrowserApk: () -> Unit
) {
    // Vertical scrolling lets the column grow past the modal height, for example with a long
    // changelog, and still reach the buttons at the bottom. Sections are spaced 8dp apart.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = SurfaceElevated,
            shape = RoundedCornerShape(12.dp),
        ) {
            // The remote suffix is added only when remoteVersionName is non-blank. With
            // currentVersionName "1.2" and an empty remote name, the card shows just the installed
            // version.
            UpgradeSurfaceContent(
                content = {
                    // The version card: the status message has its own panel below.
                    Text(
                        "Bản đang cài: v${upgradeState.currentVersionName}" +
                            if (upgradeState.remoteVersionName.isNotBlank()) " · Cloudflare CDN: v${upgradeState.remoteVersionName}" else "",
                        modifier = Modifier.padding(8.dp),
                        color = SkyPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            )
        }

        // The spinner row depends only on isChecking and does not hide any other section, so stale
        // error or status panels can show beside it.
        if (upgradeState.isChecking) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = SkyPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text("Đang kiểm tra version.json từ Cloudflare CDN...", color = SkyPrimary, fontSize = 12.sp)
            }
        }

        // isNullOrBlank skips the panel for null, empty and whitespace-only messages alike.
        if (!upgradeState.errorMessage.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFEF4444).copy(alpha = 0.16f),
                shape = RoundedCornerShape(8.dp)
            ) {
                UpgradeErrorContent(upgradeState = upgradeState)
            }
        }

        // The error and status checks are independent, so both panels can be visible at the same
        // time.
        if (!upgradeState.statusMessage.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = EmeraldOffline.copy(alpha = 0.15f),
                shape = RoundedCornerShape(8.dp)
            ) {
                UpgradeStatusText(upgradeState).UpgradeStatusText()
            }
        }

        // A null downloadProgress gives an indeterminate bar with no text. A non-null value gives
        // a determinate bar plus a percentage and byte-count line.
        if (upgradeState.isDownloading) {
            val progress = upgradeState.downloadProgress
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = EmeraldOffline
                )
                // toInt truncates rather than rounds, so a progress of 0.567 shows 56%. Both byte
                // counts go through AudioFileUtils.formatFileSize.
                Text(
                    text = "Đang kéo APK: ${(progress * 100).toInt()}% (${AudioFileUtils.formatFileSize(upgradeState.downloadedBytes)} / ${AudioFileUtils.formatFileSize(upgradeState.totalBytes)})",
                    color = EmeraldOffline,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = EmeraldOffline
                )
            }
        }

        if (upgradeState.changelog.isNotBlank()) {
            Text("Điểm mới của bản cập nhật:", color = AmberAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(upgradeState.changelog, color = TextSecondary, fontSize = 12.sp)
        }

        // Disabled during a download so that a second pull cannot be started while one is running.
        // The container colour alone signals whether hasNewerVersion is set.
        Button(
            onClick = onPullAndInstall,
            modifier = Modifier.fillMaxWidth(),
            enabled = !upgradeState.isDownloading,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (upgradeState.hasNewerVersion) {
                    EmeraldOffline
                } else {
                    SkyPrimary
                }
            ),
        ) {
            with(UpgradeDownloadButtonText(upgradeState)) { UpgradeDownloadButtonText() }
        }

        // Both conditions must hold, so the install button stays hidden during a download even
        // when readyApkPath is already set.
        if (upgradeState.readyApkPath.isNotBlank() && !upgradeState.isDownloading) {
            FilledTonalButton(
                onClick = onInstallReadyApk,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Cài đặt bản đã kéo xuống")
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Refresh is disabled during a download, the same as the main button. The browser
            // button below has no enabled flag and can always be pressed.
            OutlinedButton(
                onClick = onRefreshInfo,
                modifier = Modifier.weight(1f),
                enabled = !upgradeState.isDownloading,
            ) {
                Text("Kiểm tra lại")
            }
            OutlinedButton(
                onClick = onOpenBrowserApk,
                modifier = Modifier.weight(1f),
            ) {
                Text("Tải trực tiếp APK")
            }
        }

        Text(
            "Lưu ý: Cài đè trực tiếp sẽ giữ nguyên 100% thư viện Sách, Nhạc, YouTube, Offline & vị trí đang nghe trên máy.",
            color = TextSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * Wraps the caller's content in a column with 4dp padding. The version text adds its own 8dp
 * padding inside this.
 */
@Composable
private fun UpgradeSurfaceContent(content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(4.dp)) { content() }
}

/**
 * orEmpty copes with a nullable errorMessage. The only caller reaches this after checking that the
 * message is not blank.
 */
@Composable
private fun UpgradeErrorContent(upgradeState: UpgradeUiState) {
    Text(
        text = upgradeState.errorMessage.orEmpty(),
        modifier = Modifier.padding(8.dp),
        color = Color(0xFFEF4444),
        fontSize = 12.sp
    )
}
