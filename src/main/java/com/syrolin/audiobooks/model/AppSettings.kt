/*
 * Holds user preferences for playback, skip steps, offline mode and sign-in fields as an immutable
 * data class, so changes are made by copying with new values.
 */
package com.syrolin.audiobooks.model

data class AppSettings(
    val rewindSeconds: Int = 15,
    val forwardSeconds: Int = 30,
    val defaultSpeed: Float = 1.0f,
    val skipSilence: Boolean = false,
    val voiceBoostDb: Int = 0,
    val smartRewind: Boolean = true,
    val offlineOnlyMode: Boolean = false,
    /** Resume YouTube playback at saved positions. */
    val youtubeResumeEnabled: Boolean = true,
    val savedHaRiLoginUrl: String = "https://hub.sample-auth.example",
    val savedOAuthClientId: String = "",
    val savedOAuthClientSecret: String = ""
)
