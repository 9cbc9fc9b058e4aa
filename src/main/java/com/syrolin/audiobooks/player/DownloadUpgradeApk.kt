/*
 * Downloads an APK into an "updates" folder in the app cache, then returns it under a fixed final
 * name. Bytes go to a temporary file while throttled progress is published to the upgrade state.
 * The file must pass a size check and a ZIP signature check before it is moved. HTTP failure, a
 * missing body or a failed check throws IllegalStateException. The temporary file is deleted when
 * the size or signature check fails.
 */
package com.syrolin.audiobooks.player

import android.app.Application
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.flow.update
import okhttp3.Request

internal fun AudiobookViewModel.downloadUpgradeApk(targetUrl: String): File {
    val app = getApplication<Application>()
    // externalCacheDir is null when external storage is unavailable, so the internal cache is used
    // instead.
    val baseDir = app.externalCacheDir ?: app.cacheDir
    val updatesDir = File(baseDir, "updates").apply { mkdirs() }
    val tempFile = File(updatesDir, "HaRiPLAY-downloading.apk")
    val latestFile = File(updatesDir, "HaRiPLAY-latest.apk")
    // Removes a partial file left behind by an earlier attempt.
    if (tempFile.exists()) tempFile.delete()

    // Adds a millisecond timestamp parameter so no cache can serve an older copy; a URL already
    // carrying "?v=2" gets "&t=<millis>" appended.
    val separator = if (targetUrl.contains("?")) "&" else "?"
    val urlWithCacheBuster = "$targetUrl${separator}t=${System.currentTimeMillis()}"

    // execute() is synchronous, so this function blocks and must not run on Android's main thread.
    val response = driveClient.httpClient.newCall(
        Request.Builder()
            .url(urlWithCacheBuster)
            .header("Cache-Control", "no-cache")
            .build(),
    ).execute()

    response.use { httpResponse ->
        if (!httpResponse.isSuccessful) {
            throw IllegalStateException("Cloudflare trả về mã HTTP ${httpResponse.code} khi tải APK.")
        }

        val body = httpResponse.body ?: throw IllegalStateException("Không nhận được dữ liệu APK từ Cloudflare.")
        val contentLength = body.contentLength()
        var downloaded = 0L
        var lastUiAt = 0L

        body.byteStream().use { input ->
            FileOutputStream(tempFile).use { output ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    output.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    val now = System.currentTimeMillis()
                    // Throttle progress updates to the UI
                    if (now - lastUiAt >= 120) {
                        lastUiAt = now
                        // contentLength() is -1 when the server sends no length, which gives null
                        // (indeterminate) progress; 3 MB of 12 MB gives 0.25.
                        val progress = if (contentLength > 0) {
                            (downloaded.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f)
                        } else {
                            null
                        }
                        _upgradeState.update {
                            it.copy(
                                downloadProgress = progress,
                                downloadedBytes = downloaded,
                                totalBytes = contentLength.coerceAtLeast(0L),
                                statusMessage = "Đang kéo HaRiPLAY.apk từ Cloudflare...",
                            )
                        }
                    }
                }
                output.flush()
            }
        }
    }

    // Anything under 1,000,000 bytes is treated as a truncated download.
    if (!tempFile.exists() || tempFile.length() < 1_000_000L) {
        tempFile.delete()
        throw IllegalStateException("File APK tải về chưa đầy đủ (${tempFile.length()} bytes).")
    }

    // An APK is a ZIP archive, so it must start with "PK"
    FileInputStream(tempFile).use { input ->
        val first = input.read()
        val second = input.read()
        if (first != 'P'.code || second != 'K'.code) {
            tempFile.delete()
            throw IllegalStateException("Tệp tải về không phải định dạng APK hợp lệ.")
        }
    }

    // The old file is removed first so the rename has a free target.
    if (latestFile.exists()) latestFile.delete()
    // renameTo can return false, for example across filesystems, so the code falls back to copying
    // and then deleting the temporary file.
    if (!tempFile.renameTo(latestFile)) {
        tempFile.copyTo(latestFile, overwrite = true)
        tempFile.delete()
    }
    return latestFile
}
