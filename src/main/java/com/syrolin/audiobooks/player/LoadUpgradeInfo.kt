/*
 * Fetches remote version data through driveClient and merges it into _upgradeState. A silent call
 * updates the version fields without setting the checking flag, changing the status message or
 * reporting a failure.
 */
package com.syrolin.audiobooks.player

import kotlinx.coroutines.flow.update

internal suspend fun AudiobookViewModel.loadUpgradeInfo(silent: Boolean) {
    if (!silent) _upgradeState.update { it.copy(isChecking = true, statusMessage = null, errorMessage = null) }
    // runCatching catches every throwable, cancellation included, so any failed check takes the
    // onFailure path.
    runCatching { driveClient.checkCloudflareVersion() }
        .onSuccess { versionJson ->
            val remoteVersionCode = versionJson.optInt("versionCode", 0)
            val remoteVersionName = versionJson.optString("versionName", "3.2.0")
            val remoteApkUrl = versionJson.optString(
                "apkUrl",
                "https://downloads.example/app.apk",
            )
            val remoteChangelog = versionJson.optString("changelog", "")
            _upgradeState.update {
                it.copy(
                    isChecking = false,
                    remoteVersionCode = remoteVersionCode,
                    remoteVersionName = remoteVersionName,
                    apkUrl = remoteApkUrl,
                    changelog = remoteChangelog,
                    statusMessage = if (!silent) {
                        // A missing versionCode reads as 0, which never exceeds a non-negative
                        // current code, so the up-to-date message shows.
                        if (remoteVersionCode > it.currentVersionCode) {
                            "Đã có bản mới HaRiPLAY v$remoteVersionName trên Cloudflare! Bấm 'Kéo bản mới về & Cài đặt' bên dưới."
                        } else {
                            "Đang ở bản mới nhất v3.2.1 (Cloudflare CDN: v$remoteVersionName). Bạn vẫn có thể bấm kéo lại bản chuẩn bất cứ lúc nào."
                        }
                    } else {
                        // Silent checks keep whatever message is already shown.
                        it.statusMessage
                    },
                    errorMessage = null,
                )
            }
        }
        .onFailure { e ->
            if (!silent) {
                // Only non-silent calls reach this. Silent failures leave state untouched, and
                // isChecking was never raised for them.
                _upgradeState.update {
                    it.copy(isChecking = false, errorMessage = "Không kiểm tra được máy chủ Cloudflare: ${e.message}")
                }
            }
        }
}
