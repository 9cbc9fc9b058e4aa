/*
 * Holds one account's provider and connection fields; strings default empty, and createdAt
 * defaults to the time of construction.
 */
package com.syrolin.audiobooks.model

data class CloudAccount(
    val id: String,
    val provider: CloudProviderType,
    val displayName: String,
    val email: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val tokenExpiryMs: Long = 0,
    val clientId: String = "",
    val clientSecret: String = "",
    val apiKey: String = "",
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
