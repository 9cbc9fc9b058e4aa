/*
 * Exports the full database as JSON, encrypts it when a password is given, and writes it as
 * indented UTF-8 to the target URI.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import android.net.Uri
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto

internal fun writeEncryptedAppBackup(model: AudiobookViewModel, password: String, targetUri: Uri) {
    val baseJson = model.db.exportFullBackupJson()
    // Blank or whitespace-only passwords skip encryption.
    val jsonToWrite = if (password.isNotBlank()) {
        HaRiVaultCrypto.encryptEnvelope(
            baseJson,
            password,
            "HaRiPLAY Full Backup"
        )
    } else {
        baseJson
    }
    val content = jsonToWrite.toString(2)
    val bytes = content.toByteArray(Charsets.UTF_8)
    // A null stream throws IllegalStateException through error.
    val output = model.getApplication<Application>().contentResolver.openOutputStream(targetUri)
        ?: error("Không mở được nơi lưu file Backup.")
    output.use {
        it.write(bytes)
        it.flush()
    }
}
