package com.syrolin.audiobooks

import androidx.test.core.app.ApplicationProvider
import com.syrolin.audiobooks.data.AudiobookDatabase
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.math.sin

/** The database singleton outlives a Robolectric test; each test starts from a fresh one. */
fun freshDatabase(): AudiobookDatabase {
    AudiobookDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return AudiobookDatabase.getInstance(ApplicationProvider.getApplicationContext())
}

/** Debian's rclone as the WebDAV server over [dir]; returns the process and its base URL. */
fun startWebDav(dir: File, user: String, pass: String): Pair<Process, String> {
    val port = ServerSocket(0).use { it.localPort }
    val process = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port", "--user", user, "--pass", pass)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    repeat(100) {
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process to "http://127.0.0.1:$port"
        Thread.sleep(100)
    }
    process.destroy()
    error("rclone did not start")
}

/** A mono 16-bit PCM WAV tone of [seconds], which ExoPlayer plays without a codec. */
fun wav(file: File, seconds: Double = 2.0): File {
    val rate = 8000
    val samples = (rate * seconds).toInt()
    file.parentFile?.mkdirs()
    DataOutputStream(FileOutputStream(file)).use { out ->
        fun le32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun le16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVEfmt ")
        le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        out.writeBytes("data"); le32(samples * 2)
        for (i in 0 until samples) le16((sin(i * 2 * Math.PI * 440 / rate) * 8000).toInt())
    }
    return file
}

/** An M4B of 90 s whose moov holds a Nero chapter list (chpl) of [chapters]: start ms to title; version 0 has a one-byte count. */
fun m4b(vararg chapters: Pair<Long, String>, version: Int = 1): ByteArray {
    fun box(type: String, body: ByteArray) = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { writeInt(body.size + 8); writeBytes(type); write(body) }
    }.toByteArray()
    val mvhd = ByteArrayOutputStream().also { DataOutputStream(it).apply {
        writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(90_000); write(ByteArray(80))
    } }.toByteArray()
    val chpl = ByteArrayOutputStream().also { DataOutputStream(it).apply {
        if (version == 1) { writeInt(0x01000000); writeByte(0); writeInt(chapters.size) } else { writeInt(0); writeByte(chapters.size) }
        chapters.forEach { (ms, t) -> writeLong(ms * 10_000L); writeByte(t.length); writeBytes(t) }
    } }.toByteArray()
    return box("ftyp", "M4B ".toByteArray()) + box("mdat", ByteArray(4096)) +
        box("moov", box("mvhd", mvhd) + box("udta", box("chpl", chpl)))
}
