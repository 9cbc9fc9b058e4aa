/*
 * Holds a code string together with a remaining-seconds count.
 */
package com.syrolin.audiobooks.cloud

data class TotpLiveCode(
    val code: String,
    val remainingSeconds: Int
)
