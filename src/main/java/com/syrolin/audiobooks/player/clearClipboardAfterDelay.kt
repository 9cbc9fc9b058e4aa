package com.syrolin.audiobooks.player

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build

import kotlinx.coroutines.delay

/**
 * Sau 20s thì xoá clipboard, để secret vừa copy không nằm mãi trong clipboard hệ thống.
 * Trước Android P không có `clearPrimaryClip()` nên ghi đè bằng chuỗi rỗng.
 */
internal suspend fun clearClipboardAfterDelay(cm: ClipboardManager) {
    // If the caller's scope is cancelled during this wait, delay throws and the clipboard is left
    // unchanged.
    delay(20_000)
    // A failure to clear the clipboard is ignored.
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
        else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}
