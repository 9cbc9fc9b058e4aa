/*
 * Creates a Google Drive account from an already-parsed credential config instead of a browser
 * sign-in. When both a refresh token and a client id are present, it asks the client for a fresh
 * access token; otherwise it uses the config's access token. It then fetches the profile and
 * stores a new account.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.ParsedCredentialConfig

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Xu ly token truc tiep tu cau hinh (access token hoac lam moi theo client_id + refresh_token) */
    internal suspend fun connectParsedConfig(parsed: ParsedCredentialConfig, client: GoogleDriveClient) = withContext(Dispatchers.IO) {
        // Neu co refresh_token + client_id -> lay access token moi tu day
        var accessToken = parsed.accessToken
        // Default expiry is 3,000,000 ms, or 50 minutes, because the config supplies no expiry of
        // its own.
        var expiresAt = System.currentTimeMillis() + 3_000_000L  // mac dinh ~50 phut
        if (parsed.refreshToken.isNotBlank() && parsed.clientId.isNotBlank()) {
            // A null refresh result keeps the config's access token and the default expiry.
            // Otherwise the pair supplies the new token and its expiry time in ms.
            client.refreshAccessTokenRaw(parsed.clientId, parsed.clientSecret, parsed.refreshToken)?.let { accessToken = it.first; expiresAt = it.second }
        }
        // Throws only when neither the config nor the refresh produced an access token.
        if (accessToken.isBlank()) throw IllegalArgumentException("Thiếu access_token hoặc bộ (client_id + refresh_token).")

        val (name, email) = client.fetchUserProfile(accessToken)
        // The remote name is kept unless it is blank or exactly "Google Drive"; in those cases the
        // profile name, then the email, is used instead.
        client.db.upsertAccount(CloudAccount(id = "gdrive_${UUID.randomUUID().toString().take(8)}", provider = CloudProviderType.GOOGLE_DRIVE_OAUTH,
            displayName = parsed.remoteName.takeIf { it.isNotBlank() && it != "Google Drive" } ?: name.ifBlank { email.ifBlank { "Google Drive" } },
            email = email, accessToken = accessToken, refreshToken = parsed.refreshToken, tokenExpiryMs = expiresAt,
            clientId = parsed.clientId, clientSecret = parsed.clientSecret))
    }
