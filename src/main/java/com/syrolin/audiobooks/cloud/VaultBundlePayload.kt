package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.ParsedCredentialConfig
import org.json.JSONObject

/** Vault bundle envelope with its hint, entry count and optional extra Drive tokens keyed by e-mail. */
data class VaultBundlePayload(
    val envelopeJson: JSONObject,
    val hint: String,
    val entryCount: Int,
    val extraDriveTokensByEmail: Map<String, ParsedCredentialConfig> = emptyMap()
)
