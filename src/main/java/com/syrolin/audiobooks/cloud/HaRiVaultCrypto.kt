/*
 * Encrypts a JSON object under a master password into a JSON envelope, decrypts it again, and
 * computes time-based one-time codes. encryptEnvelope derives 64 bytes with pbkdf2HmacSha256 over
 * a random salt and splits them into an encryption key and a MAC key. It XORs the JSON text with
 * the ctrTransform keystream and tags salt, IV and ciphertext with hmacSha256. decryptEnvelope
 * repeats the derivation and checks the tag before running the same keystream. computeTotp is
 * independent of the envelope code.
 */
package com.syrolin.audiobooks.cloud

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import org.json.JSONObject

object HaRiVaultCrypto {

    /**
     * Uses a fresh Mac per call, so no state is shared between calls.
     */
    private fun hmacSha256(keyBytes: ByteArray, msgBytes: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Fix SecretKeySpec zero-length issue
        val safeKey = if (keyBytes.isEmpty()) ByteArray(1) else keyBytes
        mac.init(SecretKeySpec(safeKey, "HmacSHA256"))
        return mac.doFinal(msgBytes)
    }

    /**
     * The Mac is initialised once and reused, since doFinal resets it for the next message. Each
     * 32-byte block starts as HMAC(password, salt followed by the block index), and every further
     * iteration is XORed into it. For dkLen 64, l is 2 and out is filled exactly; for dkLen 40, l
     * is still 2 and the result is trimmed to 40.
     */
    fun pbkdf2HmacSha256(pwdBytes: ByteArray, saltBytes: ByteArray, iterations: Int, dkLen: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val safePwd = if (pwdBytes.isEmpty()) ByteArray(1) else pwdBytes
        mac.init(SecretKeySpec(safePwd, "HmacSHA256"))

        val hLen = 32
        val l = ceil(dkLen.toDouble() / hLen).toInt()
        val out = ByteArray(l * hLen)

        for (i in 1..l) {
            val intBytes = ByteArray(saltBytes.size + 4)
            System.arraycopy(saltBytes, 0, intBytes, 0, saltBytes.size)
            // Appends the block index big-endian, so block 1 ends in bytes 00 00 00 01.
            ByteBuffer.wrap(intBytes, saltBytes.size, 4).order(ByteOrder.BIG_ENDIAN).putInt(i)

            var t = mac.doFinal(intBytes)
            val u = t.copyOf(t.size)
            // Starts at 1 because the HMAC above is iteration one; iterations of 1 or less return
            // that first value.
            for (j in 1 until iterations) {
                t = mac.doFinal(t)
                for (k in 0 until hLen) {
                    u[k] = (u[k].toInt() xor t[k].toInt()).toByte()
                }
            }
            System.arraycopy(u, 0, out, (i - 1) * hLen, hLen)
        }
        return out.copyOf(dkLen)
    }

    /**
     * The keystream is HMAC-SHA256 over the IV followed by a big-endian counter starting at 0.
     * Applying the transform twice with the same key and IV restores the input. A 70-byte input
     * uses counters 0, 1 and 2 and takes 32, 32 and 6 keystream bytes. Empty data returns an empty
     * array.
     */
    fun ctrTransform(encKey: ByteArray, ivBytes: ByteArray, dataBytes: ByteArray): ByteArray {
        val out = ByteArray(dataBytes.size)
        val counterBlock = ByteArray(ivBytes.size + 4)
        System.arraycopy(ivBytes, 0, counterBlock, 0, ivBytes.size)
        val buffer = ByteBuffer.wrap(counterBlock).order(ByteOrder.BIG_ENDIAN)

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(encKey, "HmacSHA256"))

        var ctr = 0
        var outPtr = 0
        while (outPtr < dataBytes.size) {
            // This absolute put overwrites only the counter slot and leaves the IV prefix
            // untouched.
            buffer.putInt(ivBytes.size, ctr++)
            val stream = mac.doFinal(counterBlock)
            val remaining = Math.min(32, dataBytes.size - outPtr)
            for (i in 0 until remaining) {
                out[outPtr + i] = (dataBytes[outPtr + i].toInt() xor stream[i].toInt()).toByte()
            }
            outPtr += 32
        }
        return out
    }

    fun hexToBytes(hex: String): ByteArray {
        // Non-hex characters are stripped first. With an odd digit count, the last digit is
        // ignored. Values above 127 wrap to negative bytes.
        val clean = hex.replace(Regex("[^0-9a-fA-F]"), "")
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) {
            val s = clean.substring(i * 2, i * 2 + 2)
            bytes[i] = s.toInt(16).toByte()
        }
        return bytes
    }

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF prints negative bytes as two lowercase digits.
            sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    fun encryptEnvelope(plainObj: JSONObject, masterPassword: String, hint: String = ""): JSONObject {
        val saltBytes = ByteArray(16)
        // Salt and IV are fresh per call, so the same object never yields the same envelope twice.
        SecureRandom().nextBytes(saltBytes)
        val ivBytes = ByteArray(16)
        SecureRandom().nextBytes(ivBytes)

        val pwBytes = masterPassword.toByteArray(Charsets.UTF_8)
        val derivedKey = pbkdf2HmacSha256(pwBytes, saltBytes, 60000, 64)
        val encKey = derivedKey.copyOfRange(0, 32)
        val macKey = derivedKey.copyOfRange(32, 64)

        val plainBytes = plainObj.toString().toByteArray(Charsets.UTF_8)
        val ciphertext = ctrTransform(encKey, ivBytes, plainBytes)

        // The tag covers salt, IV and ciphertext in this order. decryptEnvelope must build the
        // same concatenation.
        val macInput = ByteArray(saltBytes.size + ivBytes.size + ciphertext.size)
        System.arraycopy(saltBytes, 0, macInput, 0, saltBytes.size)
        System.arraycopy(ivBytes, 0, macInput, saltBytes.size, ivBytes.size)
        System.arraycopy(ciphertext, 0, macInput, saltBytes.size + ivBytes.size, ciphertext.size)

        val hmacBytes = hmacSha256(macKey, macInput)

        val resultObj = JSONObject()
        resultObj.put("version", "harivault-v1")
        resultObj.put("kdf", "PBKDF2-HMAC-SHA256")
        resultObj.put("iterations", 60000)
        resultObj.put("cipher", "CTR-256-HMAC-SHA256")
        resultObj.put("salt_hex", bytesToHex(saltBytes))
        resultObj.put("iv_hex", bytesToHex(ivBytes))
        resultObj.put("hmac_hex", bytesToHex(hmacBytes))
        resultObj.put("ciphertext_b64", Base64.getEncoder().encodeToString(ciphertext))
        resultObj.put("hint", hint)
        // Stored in clear; it is 0 when plainObj has no entries array.
        resultObj.put("entry_count", plainObj.optJSONArray("entries")?.length() ?: 0)

        return resultObj
    }

    fun decryptEnvelope(envelope: JSONObject, masterPassword: String): JSONObject {
        val ctB64 = envelope.optString("ciphertext_b64", "")
        if (ctB64.isBlank()) {
            throw IllegalArgumentException("Két sắt HaRiLOGIN trống hoặc không đúng định dạng.")
        }

        // Missing hex fields decode to empty arrays. An empty tag is then rejected by the length
        // check below.
        val saltBytes = hexToBytes(envelope.optString("salt_hex", ""))
        val ivBytes = hexToBytes(envelope.optString("iv_hex", ""))
        val hmacBytes = hexToBytes(envelope.optString("hmac_hex", ""))
        val ciphertext = Base64.getMimeDecoder().decode(ctB64)

        // The envelope's own count drives the derivation, and values below 1 are raised to 1.
        val iterations = envelope.optInt("iterations", 60000).coerceAtLeast(1)
        val pwBytes = masterPassword.toByteArray(Charsets.UTF_8)
        val derivedKey = pbkdf2HmacSha256(pwBytes, saltBytes, iterations, 64)
        val encKey = derivedKey.copyOfRange(0, 32)
        val macKey = derivedKey.copyOfRange(32, 64)

        val macInput = ByteArray(saltBytes.size + ivBytes.size + ciphertext.size)
        System.arraycopy(saltBytes, 0, macInput, 0, saltBytes.size)
        System.arraycopy(ivBytes, 0, macInput, saltBytes.size, ivBytes.size)
        System.arraycopy(ciphertext, 0, macInput, saltBytes.size + ivBytes.size, ciphertext.size)

        val calculatedHmac = hmacSha256(macKey, macInput)

        // Timing-safe comparison
        var diff = calculatedHmac.size xor hmacBytes.size
        // Mixing in the length difference makes tags of different sizes fail. ORing every byte
        // difference avoids stopping at the first mismatch.
        for (i in 0 until Math.min(calculatedHmac.size, hmacBytes.size)) {
            diff = diff or (calculatedHmac[i].toInt() xor hmacBytes[i].toInt())
        }
        if (diff != 0) {
            throw SecurityException("Sai Mật khẩu Két Sắt (Master Password)!")
        }

        // Decryption runs only after the tag matches. The output must be valid JSON, or the
        // JSONObject constructor throws.
        val plainBytes = ctrTransform(encKey, ivBytes, ciphertext)
        return JSONObject(String(plainBytes, Charsets.UTF_8))
    }

    /** RFC 6238 TOTP (SHA-1, 6 digits, 30s) */
    fun computeTotp(secretBase32: String, nowEpochMs: Long = System.currentTimeMillis()): TotpLiveCode? {
        // Keeps only the Base32 symbols A-Z and 2-7, so padding and spaces are dropped.
        val b32 = secretBase32.uppercase().replace(Regex("[^A-Z2-7]"), "")
        if (b32.isEmpty()) return null

        var buffer = 0
        var bitsLeft = 0
        val output = java.io.ByteArrayOutputStream()
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        for (c in b32) {
            val idx = alphabet.indexOf(c)
            if (idx < 0) continue
            // Each character adds 5 bits, and a byte is emitted whenever 8 bits are available.
            // Leftover bits are discarded, so 16 characters give 10 bytes.
            buffer = (buffer shl 5) or idx
            bitsLeft += 5
            if (bitsLeft >= 8) {
                output.write((buffer ushr (bitsLeft - 8)) and 0xFF)
                bitsLeft -= 8
            }
        }
        val key = output.toByteArray()
        if (key.isEmpty()) return null

        val sec = nowEpochMs / 1000
        // At 95 seconds past the epoch, the counter is 3 and secondsLeft is 25.
        val counter = sec / 30
        val secondsLeft = (30 - (sec % 30)).toInt()

        val timeBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(counter).array()
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(timeBytes)
        // The low nibble of the last hash byte picks an offset from 0 to 15. The 20-byte SHA-1
        // output keeps offset+3 in range, and the top bit is masked to give a 31-bit value.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)
        // Keeps six decimal digits, zero-padded, so 1234 becomes 001234.
        val code = (binary % 1_000_000).toString().padStart(6, '0')
        return TotpLiveCode(code = code, remainingSeconds = secondsLeft)
    }
}
