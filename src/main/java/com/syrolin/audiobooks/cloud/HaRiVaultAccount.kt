package com.syrolin.audiobooks.cloud

data class HaRiVaultAccount(
    val email: String,
    val title: String,
    val node: String = "",
    val password: String = "",
    val totpSecret: String = "",
    val note: String = "",
    val driveAccessToken: String = "",
    val driveRefreshToken: String = "",
    val driveClientId: String = "",
    val driveClientSecret: String = ""
) {
    /**
     * A refresh token alone counts, even when the access token is blank.
     */
    val hasDriveOAuthToken: Boolean
        get() = driveAccessToken.isNotBlank() || driveRefreshToken.isNotBlank()
}
