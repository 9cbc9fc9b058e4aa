/*
 * Turns pasted credential text into ParsedCredentialConfig values. Text starting with a brace
 * yields exactly one config from a JSON object. Other text is scanned line by line, with
 * per-section fields that flush() emits and clears at each header and at the end. parse keeps only
 * the first result.
 */
package com.syrolin.audiobooks.model

import org.json.JSONObject

/**
 * Parses either a Google client JSON file or an INI-style config with
 * [section] headers into credential configs.
 */
object CredentialConfigParser {
    fun parseAll(rawText: String): List<ParsedCredentialConfig> {
        val text = rawText.trim()
        if (text.isBlank()) return emptyList()

        // Malformed JSON makes the JSONObject constructor throw JSONException, which propagates
        // out of parseAll.
        if (text.startsWith("{")) {
            val json = JSONObject(text)
            // Fields come from the installed block, else web, else the top level, and each missing
            // field falls back to the top level; remoteName always uses the top-level project_id.
            val body = json.optJSONObject("installed")
                ?: json.optJSONObject("web")
                ?: json
            return listOf(
                ParsedCredentialConfig(
                    remoteName = json.optString("project_id", "Google Drive"),
                    clientId = body.optString("client_id", json.optString("client_id", "")),
                    clientSecret = body.optString("client_secret", json.optString("client_secret", "")),
                    accessToken = body.optString("access_token", json.optString("access_token", "")),
                    refreshToken = body.optString("refresh_token", json.optString("refresh_token", ""))
                )
            )
        }

        val configs = mutableListOf<ParsedCredentialConfig>()
        var profileName = ""
        var profileType = ""
        var clientId = ""
        var clientSecret = ""
        var accessToken = ""
        var refreshToken = ""

        // Adds the current section if it is a Drive section with usable values, then clears the values.
        fun flush() {
            // A client secret alone does not make a section worth keeping.
            val looksUseful = !accessToken.isBlank() ||
                !refreshToken.isBlank() ||
                !clientId.isBlank()
            // Type is lowercased when read, so 'Drive' matches; a section with no type line is
            // kept too.
            if ((profileType.isBlank() || profileType == "drive") && looksUseful) {
                configs += ParsedCredentialConfig(
                    remoteName = profileName.ifBlank { "Google Drive" },
                    clientId = clientId,
                    clientSecret = clientSecret,
                    accessToken = accessToken,
                    refreshToken = refreshToken
                )
            }
            profileType = ""
            clientId = ""
            clientSecret = ""
            accessToken = ""
            refreshToken = ""
        }

        text.lines().forEach { rawLine ->
            val line = rawLine.trim()
            when {
                line.startsWith("[") && line.endsWith("]") -> {
                    // Skipping the flush keeps a type or client_secret set before the first
                    // header, so it carries into that section; ID or token lines before any header
                    // become their own config named Google Drive.
                    if (profileName.isNotBlank() || accessToken.isNotBlank() || refreshToken.isNotBlank() || clientId.isNotBlank()) {
                        flush()
                    }
                    // For '[ my drive ]' the brackets are dropped and the name becomes 'my drive'.
                    profileName = line.substring(1, line.lastIndex).trim()
                }
                else -> {
                    val equals = line.indexOf('=')
                    // Skips lines without '=' and lines where '=' comes first.
                    if (equals > 0) {
                        val key = line.substring(0, equals).trim().lowercase()
                        val value = line.substring(equals + 1).trim()
                        when (key) {
                            "type" -> profileType = value.lowercase()
                            "client_id" -> clientId = value
                            "client_secret" -> clientSecret = value
                            "access_token" -> accessToken = value
                            "refresh_token" -> refreshToken = value
                            "token" -> {
                                // JSON like {"access_token":"a"} sets only the keys it contains;
                                // invalid JSON is dropped by runCatching, and later lines can
                                // still overwrite these values.
                                if (value.startsWith("{")) {
                                    runCatching {
                                        val token = JSONObject(value)
                                        accessToken = token.optString("access_token", accessToken)
                                        refreshToken = token.optString("refresh_token", refreshToken)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        flush()
        return configs
    }

    fun parse(rawText: String): ParsedCredentialConfig {
        return parseAll(rawText).firstOrNull() ?: ParsedCredentialConfig()
    }
}
