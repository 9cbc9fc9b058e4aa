package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto
import org.json.JSONObject

class AppBackupBytesImport(
    private val rawBytes: ByteArray,
    private val password: String,
    private val model: AudiobookViewModel,
    private val sourceLabel: String
) {
    fun run(): Pair<String, List<HaRiVaultAccount>> {
        val text = String(rawBytes, Charsets.UTF_8).trim()
        // Input that is not JSON throws here and is not caught in this class.
        val json = JSONObject(text)

        // 1. Thử giải mã nếu có trường mã hóa "ciphertext_b64"
        val cipherB64 = json.optString("ciphertext_b64")
        val finalJson = if (cipherB64.isNotBlank()) {
            // With no password, the raw bytes and label are kept so a retry with a password can
            // restore this same backup.
            if (password.isBlank()) {
                // Quét thấy mã hóa nhưng thiếu mật khẩu -> Lưu tạm bytes để khôi phục lại sau
                model.pendingBackupBytes = rawBytes
                model.pendingBackupLabel = sourceLabel
                throw SecurityException("Bản Backup này có đặt mật khẩu bảo vệ. Hãy nhập mật khẩu vào ô bên trên rồi bấm Khôi phục!")
            }
            HaRiVaultCrypto.decryptEnvelope(json, password)
        } else {
            json
        }

        // 2. Nhận diện định dạng tài liệu giải mã ra
        val hasVaultEntries = finalJson.has("entries") && !finalJson.has("books") && !finalJson.has("accounts")
        return if (hasVaultEntries) {
            // Parses the original raw bytes, not the decrypted JSON, and unlocks them with the
            // same password.
            val bundle = model.vaultClient.parseVaultBundleFromBytes(rawBytes)
            model.pendingVaultBundle = bundle
            val accounts = model.vaultClient.unlockAndExtractAccounts(bundle, password)
            "VAULT_UNLOCKED:${accounts.size}" to accounts
        } else {
            val detail = model.db.importFullBackupJson(finalJson)
            detail to emptyList()
        }
    }
}
