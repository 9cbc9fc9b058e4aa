/*
 * Decides which files are audio or cover art, sorts names naturally, turns file names into track
 * titles, formats durations and byte counts as text, and pulls an ID out of Drive links. Every
 * member is a stateless function or a fixed value on a singleton object, so callers may use them
 * in any order.
 */
package com.syrolin.audiobooks.model

import java.util.Comparator
import java.util.Locale

object AudioFileUtils {
    /**
     * Case-insensitive numeric-aware comparator for sorting file/folder names.
     * Embedded digit runs are compared by numeric value, so that "2. Book.m4b"
     * sorts before "10. Book.m4b".
     * Non-digit characters are compared lowercase-first.
     */
    val naturalStringComparator: Comparator<String> = Comparator { x, y ->
        val lenX = x.length
        val lenY = y.length
        var ix = 0
        var iy = 0
        // Walks both strings with separate indices, because a digit run may span a different
        // number of characters in each string.
        while (ix < lenX && iy < lenY) {
            val cx = x[ix]
            val cy = y[iy]
            if (cx.isDigit() && cy.isDigit()) {
                // Compare leading-zero-stripped digit runs by length first, then lexicographically.
                var sx = ix; while (sx < lenX && x[sx] == '0') sx++
                var sy = iy; while (sy < lenY && y[sy] == '0') sy++
                var exX = sx; while (exX < lenX && x[exX].isDigit()) exX++
                var exY = sy; while (exY < lenY && y[exY].isDigit()) exY++
                val lenDigX = exX - sx
                val lenDigY = exY - sy
                if (lenDigX != lenDigY) return@Comparator lenDigX.compareTo(lenDigY)
                var k = 0
                while (k < lenDigX) {
                    val c = x[sx + k].compareTo(y[sy + k])
                    if (c != 0) return@Comparator c
                    k++
                }
                // Numerically equal but e.g. "07" vs "7" — longer leading-zero run sorts later.
                val tieBreak = (exX - ix).compareTo(exY - iy)
                if (tieBreak != 0) return@Comparator tieBreak
                ix = exX; iy = exY
            } else {
                // Letters are compared after lowercasing, so "a" sorts before "B", and "A" and "a"
                // compare as equal.
                val lc = cx.lowercaseChar().compareTo(cy.lowercaseChar())
                if (lc != 0) return@Comparator lc
                ix++; iy++
            }
        }
        (lenX - ix).compareTo(lenY - iy)
    }

    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "m4b", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "webm", "mp4"
    )

    private val COVER_FILENAMES = setOf(
        "cover.jpg", "cover.jpeg", "cover.png", "cover.webp",
        "folder.jpg", "folder.jpeg", "folder.png",
        "album.jpg", "album.png", "albumart.jpg", "albumartsmall.jpg",
        "front.jpg", "front.png", "thumb.jpg", "thumb.png"
    )

    fun isAudioFile(name: String, mimeType: String = ""): Boolean {
        // An audio MIME type wins over any extension.
        if (mimeType.startsWith("audio/", ignoreCase = true)) return true
        val ext = name.substringAfterLast('.', "").lowercase()
        // An .mp4 name without an audio MIME type is not counted as audio, even though "mp4" is in
        // the extension set.
        if (ext == "mp4") {
            return mimeType.startsWith("audio/", ignoreCase = true)
        }
        return ext in AUDIO_EXTENSIONS
    }

    fun isM4bOrMp4Audio(name: String, mimeType: String = ""): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        // Any MIME type containing "mp4", such as "audio/mp4" or "video/mp4", counts here whatever
        // the extension.
        return ext == "m4b" || ext == "m4a" || mimeType.contains("mp4", ignoreCase = true)
    }

    fun isCoverImage(name: String, mimeType: String = ""): Boolean {
        val lower = name.lowercase()
        // An exact well-known name matches without a MIME type, but a name such as
        // "Front_Scan.jpg" matches only with an "image/" MIME type.
        if (lower in COVER_FILENAMES) return true
        if (mimeType.startsWith("image/", ignoreCase = true) &&
            (lower.contains("cover") || lower.contains("folder") || lower.contains("front"))
        ) return true
        return false
    }

    fun cleanTrackTitle(fileName: String): String {
        // "01_Intro.mp3" becomes "01 Intro", while ".mp3" strips to empty and so falls back to the
        // full name.
        val withoutExt = fileName.substringBeforeLast('.', fileName)
        return withoutExt
            .replace('_', ' ')
            .trim()
            .ifEmpty { fileName }
    }

    fun formatDuration(ms: Long): String {
        // Negative input is clamped, so it renders as "00:00"; 3,725,000 ms gives 1 h 2 m 5 s,
        // shown as "1:02:05", and 65,000 ms gives "01:05".
        val totalSeconds = (ms.coerceAtLeast(0) / 1000)
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    fun formatFileSize(bytes: Long): String {
        // Zero or negative sizes yield an empty string rather than "0 KB".
        if (bytes <= 0) return ""
        val mb = bytes / (1024.0 * 1024.0)
        return when {
            mb >= 1024 -> String.format(Locale.US, "%.2f GB", mb / 1024)
            mb >= 1 -> String.format(Locale.US, "%.1f MB", mb)
            else -> String.format(Locale.US, "%d KB", (bytes / 1024).coerceAtLeast(1))
        }
    }

    /**
     * Extracts an ID from any of these shapes:
     *   - bare folder id (returned as-is)
     *   - https://drive.google.com/drive/folders/<id>
     *   - https://drive.google.com/drive/u/N/folders/<id>
     *   - https://drive.google.com/folders/<id>
     *   - https://drive.google.com/file/d/<id>/view
     *   - https://drive.google.com/open?id=<id>
     *   - any share URL with a ?id=<id> parameter
     */
    fun extractDriveId(input: String): String {
        // The patterns are tried in order (folders path, then "/d/" path, then an id query
        // parameter), and each needs at least 10 ID characters.
        val trimmed = input.trim()
        // /folders/<id> or /folders/<id>/<sub>
        Regex("/folders/([a-zA-Z0-9_-]{10,})").find(trimmed)?.let { return it.groupValues[1] }
        // /file/d/<id>/
        Regex("/d/([a-zA-Z0-9_-]{10,})").find(trimmed)?.let { return it.groupValues[1] }
        // ?id=<id>  /  &id=<id>
        Regex("[?&]id=([a-zA-Z0-9_-]{10,})").find(trimmed)?.let { return it.groupValues[1] }
        // Input matching no pattern is returned trimmed but otherwise unchanged.
        return trimmed
    }
}
