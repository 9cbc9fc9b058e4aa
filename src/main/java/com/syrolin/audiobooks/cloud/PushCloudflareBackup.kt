package com.syrolin.audiobooks.cloud

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun pushBackupToEdge(
    slot: String,
    client: GoogleDriveClient,
    payloadStr: String,
    encrypted: Boolean,
    summary: String
): String {
    // The payload is sent as a string field inside this JSON body.
    val body = JSONObject().apply {
        put("payload", payloadStr)
        put("encrypted", encrypted)
        put("device", "Android HaRiPLAY")
        put("summary", summary)
    }.toString()

    val request = Request.Builder()
        .url("https://backup.example/api/backup/push?slot=$slot&k=YOUR_BACKUP_KEY")
        .header("X-HaRiPlay-Key", "YOUR_BACKUP_KEY")
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    return client.httpClient.newCall(request).execute().use { resp ->
        val respBody = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // The failure message carries the status code and the raw response body.
            throw IllegalStateException("Lỗi đẩy Backup Cloudflare (${resp.code}): $respBody")
        }
        // A success response without meta returns an empty string; a non-JSON success body throws
        // JSONException.
        JSONObject(respBody).optJSONObject("meta")?.optString("updatedAt").orEmpty()
    }
}
