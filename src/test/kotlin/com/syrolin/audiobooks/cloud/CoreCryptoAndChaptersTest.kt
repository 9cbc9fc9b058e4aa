/*
 * Checks three helpers on fixed inputs: the vault envelope's encrypt and decrypt round trip, a
 * TOTP code at a fixed instant, and the M4B chapter reader on files built by m4b. Robolectric
 * supplies the org.json classes the envelope code uses.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.m4b
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoreCryptoAndChaptersTest {
    @Test
    fun envelopeRoundTripAndWrongPasswordRefused() {
        val plain = JSONObject().put("entries", JSONArray().put(JSONObject().put("email", "a@b.c")))
        val env = HaRiVaultCrypto.encryptEnvelope(plain, "master", hint = "pet")
        assertEquals("harivault-v1", env.getString("version"))
        // version and entry_count are read straight from the envelope without the password; the
        // count is 1 for the single entry.
        assertEquals(1, env.getInt("entry_count"))
        assertEquals("a@b.c", HaRiVaultCrypto.decryptEnvelope(env, "master").getJSONArray("entries").getJSONObject(0).getString("email"))
        // A wrong master password must raise SecurityException.
        assertThrows(SecurityException::class.java) { HaRiVaultCrypto.decryptEnvelope(env, "wrong") }
    }

    @Test
    fun totpMatchesRfc6238Sha1Vector() {
        // RFC 6238 appendix B: secret "12345678901234567890", T = 59 s -> 94287082 (8 digits; 6 digits: 287082).
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        // The time is given in milliseconds; the !! asserts that this secret yields a code.
        val code = HaRiVaultCrypto.computeTotp(secret, 59_000L)!!
        assertEquals("287082", code.code)
        // One second remains because 59 s is one second short of the step boundary at 60 s.
        assertEquals(1, code.remainingSeconds)
    }

    @Test
    fun m4bChapterListIsReadFromMoov() {
        val file = File.createTempFile("book", ".m4b")
        // The chapters are passed out of order and the first has an empty title. The parser sorts
        // them by start and gives the untitled one a numbered title. The last chapter ends at the
        // 90 s movie duration from mvhd (timescale 1000, duration 90_000).
        file.writeBytes(m4b(30_000L to "Two", 0L to ""))
        val chapters = M4bChapterParser.parseFromFile(file.path)
        assertEquals(listOf("Chương 1", "Two"), chapters.map { it.title })
        assertEquals(listOf(0L to 30_000L, 30_000L to 90_000L), chapters.map { it.startMs to it.endMs })
        // Version 0 writes a one-byte chapter count and no extra byte, so this checks the second
        // layout.
        file.writeBytes(m4b(0L to "One", 30_000L to "Two", version = 0))
        assertEquals(listOf("One", "Two"), M4bChapterParser.parseFromFile(file.path).map { it.title })
    }
}
