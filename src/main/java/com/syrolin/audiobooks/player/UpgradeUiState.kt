/*
 * Immutable state for an update check and its download, with version, progress and message fields.
 */
package com.syrolin.audiobooks.player

data class UpgradeUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgress: Float? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val currentVersionCode: Int = 321,
    val currentVersionName: String = "3.2.1",
    val remoteVersionCode: Int = 0,
    val remoteVersionName: String = "",
    val apkUrl: String = "https://updates.example/app.apk",
    val changelog: String = "",
    val readyApkPath: String = "",
    val statusMessage: String? = null,
    val errorMessage: String? = null
) {
    /**
     * Only codes are compared: with remote 0 and current 321 it stays false, and remote 322 makes
     * it true.
     */
    val hasNewerVersion: Boolean get() = remoteVersionCode > currentVersionCode
}
