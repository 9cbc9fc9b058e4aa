package com.syrolin.audiobooks.cloud

import okhttp3.Request
import org.json.JSONObject

internal suspend fun pullBackupFromEdge(
    slot: String,
    client: GoogleDriveClient
): Pair<ByteArray, String> {
    val request = Request.Builder()
        .url("https://backup.example/api/backup/pull?slot=$slot&k=YOUR_BACKUP_KEY")
        .header("X-HaRiPlay-Key", "YOUR_BACKUP_KEY")
        .build()
    return client.httpClient.newCall(request).execute().use { resp ->
        val bodyStr = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Non-JSON error bodies or a missing "error" field fall back to the message with the
            // status code.
            val errMsg = runCatching { JSONObject(bodyStr).optString("error") }.getOrDefault("")
            throw IllegalStateException(errMsg.ifBlank {
                "Chưa có bản Backup trên Cloudflare (${resp.code})."
            })
        }
        val json = JSONObject(bodyStr)
        // A missing payload throws here; a missing meta only leaves updatedAt empty.
        val payload = json.getString("payload")
        val updatedAt = json.optJSONObject("meta")?.optString("updatedAt").orEmpty()
        payload.toByteArray(Charsets.UTF_8) to updatedAt
    }
}
