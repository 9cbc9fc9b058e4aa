/*
 * Reads a picked file as UTF-8 text; an unopenable URI or any read error yields an empty string
 * instead of throwing, so failure reaches callers as empty input.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import android.net.Uri

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlin.text.Charsets

suspend fun readCredentialsText(model: AudiobookViewModel, uri: Uri): String {
    return runCatching {
        model.getApplication<Application>().contentResolver.openInputStream(uri)?.let { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }.orEmpty()
    }.getOrDefault("")
}
