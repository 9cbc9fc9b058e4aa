package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CredentialConfigParser
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reads HaRiLOGIN vault bundles: the `harivault-v1` envelope of [HaRiVaultCrypto.encryptEnvelope],
 * whose plain part may also carry `drive_tokens` (e-mail to a Drive credential config), pulled
 * from a file, from a HaRiLOGIN server or from the newest `harivault` file on a connected Drive.
 */
class HaRiVaultClient(private val driveClient: GoogleDriveClient) {

    fun parseVaultBundleFromBytes(bytes: ByteArray): VaultBundlePayload {
        val envelope = JSONObject(String(bytes, Charsets.UTF_8).trim())
        if (envelope.optString("ciphertext_b64").isBlank()) {
            throw IllegalArgumentException("Két sắt HaRiLOGIN trống hoặc không đúng định dạng.")
        }
        val tokens = envelope.optJSONObject("drive_tokens")
        val extra = tokens?.keys()?.asSequence()?.associate { email ->
            // Each value is a Drive credential config, as JSON or rclone-style text.
            email.trim().lowercase(Locale.ROOT) to CredentialConfigParser.parse(tokens.get(email).toString())
        }.orEmpty()
        return VaultBundlePayload(
            envelopeJson = envelope,
            hint = envelope.optString("hint", ""),
            entryCount = envelope.optInt("entry_count", 0),
            extraDriveTokensByEmail = extra
        )
    }

    /** A wrong master password makes [HaRiVaultCrypto.decryptEnvelope] throw with its message. */
    fun unlockAndExtractAccounts(bundle: VaultBundlePayload, masterPassword: String): List<HaRiVaultAccount> {
        val plain = HaRiVaultCrypto.decryptEnvelope(bundle.envelopeJson, masterPassword)
        val entries = plain.optJSONArray("entries") ?: return emptyList()
        return (0 until entries.length()).map { i ->
            val e = entries.getJSONObject(i)
            val email = e.optString("email", "").trim()
            // Drive tokens missing from the entry come from the bundle's tokens for the same e-mail.
            val extra = bundle.extraDriveTokensByEmail[email.lowercase(Locale.ROOT)]
            HaRiVaultAccount(
                email = email,
                title = e.optString("title", "").ifBlank { email },
                node = e.optString("node", ""),
                password = e.optString("password", ""),
                totpSecret = e.optString("totp_secret", ""),
                note = e.optString("note", ""),
                driveAccessToken = e.optString("drive_access_token", "").ifBlank { extra?.accessToken.orEmpty() },
                driveRefreshToken = e.optString("drive_refresh_token", "").ifBlank { extra?.refreshToken.orEmpty() },
                driveClientId = e.optString("drive_client_id", "").ifBlank { extra?.clientId.orEmpty() },
                driveClientSecret = e.optString("drive_client_secret", "").ifBlank { extra?.clientSecret.orEmpty() }
            )
        }
    }

    /**
     * POST {serverUrl}/api/vault/pull with {"password": dashboardPassword}; the server answers the
     * vault envelope, or 401 for a wrong dashboard password.
     */
    suspend fun pullVaultFromServer(serverUrl: String, dashboardPassword: String): VaultBundlePayload =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("password", dashboardPassword).toString()
            val request = Request.Builder()
                .url(serverUrl.trim().trimEnd('/') + "/api/vault/pull")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            driveClient.httpClient.newCall(request).execute().use { resp ->
                if (resp.code == 401) throw SecurityException("Sai mật khẩu Admin Dashboard HaRiLOGIN.")
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (!resp.isSuccessful) {
                    throw IllegalStateException("Máy chủ HaRiLOGIN lỗi (${resp.code}): ${String(bytes, Charsets.UTF_8)}")
                }
                parseVaultBundleFromBytes(bytes)
            }
        }

    suspend fun pullVaultFromConnectedDrive(account: CloudAccount): VaultBundlePayload {
        val file = driveClient.findNewestFileByQuery(
            account,
            "name contains 'harivault' and mimeType != 'application/vnd.google-apps.folder'"
        ) ?: throw IllegalStateException("Không tìm thấy file két HaRiLOGIN (harivault) trên Google Drive.")
        return parseVaultBundleFromBytes(driveClient.downloadFileBytes(account, file.id))
    }

    companion object {
        val SERVER_PRESETS: List<String> = listOf(AppSettings().savedHaRiLoginUrl)
    }
}
