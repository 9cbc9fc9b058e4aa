/*
 * Holds a remote name plus client and token strings, each defaulting to empty.
 */
package com.syrolin.audiobooks.model

data class ParsedCredentialConfig(
    val remoteName: String = "",
    val clientId: String = "",
    val clientSecret: String = "",
    val accessToken: String = "",
    val refreshToken: String = ""
)
