/*
 * Reads a picked file fully into memory and hands the bytes to the vault client for parsing; a
 * null stream from the content resolver becomes an error.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import android.net.Uri

import com.syrolin.audiobooks.cloud.VaultBundlePayload

suspend fun loadVaultBundle(model: AudiobookViewModel, uri: Uri): VaultBundlePayload {
    val bytes = model.getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        stream.readBytes()
    } ?: throw IllegalArgumentException("Không đọc được file đã chọn.")
    return model.vaultClient.parseVaultBundleFromBytes(bytes)
}
