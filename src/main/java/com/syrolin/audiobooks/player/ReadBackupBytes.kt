/*
 * Reads the whole file behind a Uri into memory, throwing IllegalArgumentException when no stream
 * opens.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import android.net.Uri

internal fun AudiobookViewModel.readBackupBytes(uri: Uri): ByteArray {
    return getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        stream.readBytes()
    } ?: throw IllegalArgumentException("Không đọc được file Backup.")
}
