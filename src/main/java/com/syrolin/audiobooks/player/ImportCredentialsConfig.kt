/*
 * Turns pasted credential text into connected cloud accounts. The first config with a client ID
 * has its ID and secret saved to settings. Configs that hold tokens are connected directly, and
 * without any tokens a loopback login starts instead. Any error ends as a user message, not an
 * exception.
 */
package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CredentialConfigParser

suspend fun importCredentialsConfig(model: AudiobookViewModel, rawText: String) {
    try {
        val configs = CredentialConfigParser.parseAll(rawText)
        if (configs.isEmpty()) throw IllegalArgumentException("Không tìm thấy cấu hình Google Drive hợp lệ.")
        val firstValid = configs.firstOrNull { it.clientId.isNotBlank() }
        if (firstValid != null) {
            model.updateSettings { s -> s.copy(savedOAuthClientId = firstValid.clientId, savedOAuthClientSecret = firstValid.clientSecret) }
        }
        // Configs that already carry an access or refresh token can be connected directly.
        val withTokens = configs.filter { it.accessToken.isNotBlank() || it.refreshToken.isNotBlank() }
        // Loopback login runs only when no config carries a token; with no tokens and no client
        // ID, the empty loop below leads to the thrown error.
        if (withTokens.isEmpty() && firstValid != null) {
            model.startGoogleLoopbackLogin(firstValid.clientId, firstValid.clientSecret)
            return
        }
        var connected = 0
        var selectedAccount: CloudAccount? = null
        for (cfg in withTokens) {
            // A config that fails to connect is skipped, so one bad entry doesn't stop the rest;
            // the last success is the account that gets browsed.
            val account = runCatching { model.driveClient.connectFromParsedConfig(cfg) }.getOrNull() ?: continue
            connected++
            selectedAccount = account
        }
        if (selectedAccount != null) {
            model.selectAccountAndBrowse(selectedAccount.id)
            model.emitMessage("Đã kết nối $connected tài khoản Google Drive!")
        } else {
            throw IllegalStateException("Không kết nối được token nào — hãy kiểm tra lại rclone.conf / JSON.")
        }
    } catch (e: Throwable) {
        model.emitMessage("Lỗi kết nối: ${e.message}")
    }
}
