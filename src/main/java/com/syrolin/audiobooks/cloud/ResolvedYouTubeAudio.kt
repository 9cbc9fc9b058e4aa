package com.syrolin.audiobooks.cloud

/** Kết quả bóc tách audio stream. */
data class ResolvedYouTubeAudio(
    val streamUrl: String,
    val mimeType: String,
    val bitrate: Int,
    val resolvedAtMs: Long = System.currentTimeMillis()
)
