/*
 * Extracts chapter titles and start times from an MP4/M4B file. It walks the top-level boxes to
 * find moov and reads that box's payload into memory. From the payload it collects chpl entries
 * under udta and the movie duration from mvhd. All reads go through a ByteRangeReader, so parse
 * works on any source that can return byte ranges; parseFromFile supplies one backed by a local
 * file. Malformed boxes end the walk early and give an empty or shorter list.
 */
package com.syrolin.audiobooks.cloud

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object M4bChapterParser {

    /**
     * Upper bound on how much of the moov payload is read; a larger moov is truncated to this size
     * and parsed as far as its bytes allow.
     */
    private const val MAX_MOOV_BYTES = 12 * 1024 * 1024

    /**
     * Returns an empty list on any exception, including a missing or unreadable file, because
     * runCatching absorbs it.
     */
    fun parseFromFile(path: String): List<ParsedChapter> {
        return runCatching {
            RandomAccessFile(path, "r").use { raf ->
                val length = raf.length()
                parse(
                    totalSize = length,
                    reader = ByteRangeReader { offset, size ->
                        if (offset < 0 || offset >= length) return@ByteRangeReader null
                        // Clamps the request to the bytes left in the file, so a 16-byte header
                        // read 10 bytes before the end returns 10 bytes.
                        val read = minOf(size.toLong(), length - offset).toInt()
                        if (read <= 0) return@ByteRangeReader null
                        val buf = ByteArray(read)
                        raf.seek(offset)
                        val n = raf.read(buf)
                        // A short read is trimmed so callers can judge completeness from the
                        // returned size.
                        if (n <= 0) null else if (n == buf.size) buf else buf.copyOf(n)
                    }
                )
            }
        }.getOrDefault(emptyList())
    }

    @Throws(IOException::class)
    fun parse(totalSize: Long, reader: ByteRangeReader): List<ParsedChapter> {
        // Smaller than one full 16-byte header.
        if (totalSize < 16) return emptyList()
        var offset = 0L
        var guard = 0
        // Visits at most 64 top-level boxes and stops when fewer than 8 header bytes remain.
        while (offset + 8 <= totalSize && guard++ < 64) {
            val header = reader.readRange(offset, 16) ?: break
            if (header.size < 8) break
            val hb = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
            val size32 = hb.int.toLong() and 0xFFFFFFFFL
            val type = String(header, 4, 4, Charsets.ISO_8859_1)
            // Size 1 means a 64-bit size sits in bytes 8 to 15 and the header is 16 bytes; size 0
            // means the box runs to the end of the file.
            val (boxSize, headerLen) = when {
                size32 == 1L -> {
                    if (header.size < 16) return emptyList()
                    hb.position(8)
                    hb.getLong() to 16
                }
                size32 == 0L -> (totalSize - offset) to 8
                else -> size32 to 8
            }
            // A size below the header length, including a negative 64-bit size, would not advance
            // the offset past the header.
            if (boxSize < headerLen) break
            if (type == "moov") {
                // A 20 MiB moov reads only its first 12 MiB; a payload of 8 bytes or fewer is
                // treated as holding no chapters.
                val payloadLen = minOf(boxSize - headerLen, MAX_MOOV_BYTES.toLong()).toInt()
                if (payloadLen <= 8) return emptyList()
                val payload = reader.readRange(offset + headerLen, payloadLen) ?: return emptyList()
                return parseMoovPayload(payload)
            }
            // Skips the whole box, e.g. an ftyp of size 32 at offset 0 moves the offset to 32.
            offset += boxSize
        }
        return emptyList()
    }

    /**
     * Only direct children of moov are visited, and chpl is searched one level down inside udta;
     * entries from several chpl boxes are merged.
     */
    fun parseMoovPayload(moovBytes: ByteArray): List<ParsedChapter> {
        // Stays -1 when no usable mvhd is found.
        var mvhdDurationMs = -1L
        val rawChpl = mutableListOf<Pair<String, Long>>()
        walkAtoms(moovBytes, 0, moovBytes.size) { type, start, end ->
            when (type) {
                "mvhd" -> mvhdDurationMs = parseMvhdDurationMs(moovBytes, start, end)
                "udta" -> walkAtoms(moovBytes, start, end) { t, s, e ->
                    if (t == "chpl") {
                        rawChpl.addAll(parseChplBox(moovBytes, s, e))
                    }
                }
            }
        }
        if (rawChpl.isEmpty()) return emptyList()
        // Sorting happens before ends and default titles are assigned, so both follow start-time
        // order.
        val sorted = rawChpl.sortedBy { it.second }
        // Each chapter ends where the next starts; the last ends at the movie duration only if
        // that lies after its start, else -1. Starts 0 and 60000 with duration 120000 give ends
        // 60000 and 120000.
        return sorted.mapIndexed { index, (title, startMs) ->
            val endMs = sorted.getOrNull(index + 1)?.second
                ?: if (mvhdDurationMs > startMs) mvhdDurationMs else -1L
            ParsedChapter(
                title = title.ifBlank { "Chương ${index + 1}" },
                startMs = startMs,
                endMs = endMs
            )
        }
    }

    /**
     * Visits sibling boxes between start and end, passing each type and its payload range without
     * the header. It stops at the first box whose size is below its header length or whose end
     * overruns the range, so later siblings are skipped.
     */
    private fun walkAtoms(
        data: ByteArray,
        start: Int,
        end: Int,
        visitor: (type: String, payloadStart: Int, payloadEnd: Int) -> Unit
    ) {
        var pos = start
        while (pos + 8 <= end) {
            val hb = ByteBuffer.wrap(data, pos, end - pos).order(ByteOrder.BIG_ENDIAN)
            var size = hb.int.toLong() and 0xFFFFFFFFL
            val type = String(data, pos + 4, 4, Charsets.ISO_8859_1)
            var headerLen = 8
            size = when {
                size == 1L -> {
                    if (pos + 16 > end) return
                    // Absolute index: the wrapped buffer shares the array's indexing
                    hb.position(pos + 8)
                    headerLen = 16
                    hb.getLong()
                }
                // Size 0 makes the box fill the rest of the range.
                size == 0L -> (end - pos).toLong()
                else -> size
            }
            if (size < headerLen) return
            val boxEnd = pos + size
            if (boxEnd > end) return
            visitor(type, pos + headerLen, boxEnd.toInt())
            // boxEnd is at most end here, so it fits in an Int.
            pos = boxEnd.toInt()
        }
    }

    /**
     * Returns -1 when the box is too short or timescale or duration is zero.
     */
    private fun parseMvhdDurationMs(data: ByteArray, start: Int, end: Int): Long {
        if (start + 20 > end) return -1L
        val version = data[start].toInt() and 0xFF
        val bb = ByteBuffer.wrap(data, start, end - start).order(ByteOrder.BIG_ENDIAN)
        // Version 1 has 64-bit creation and modification times, putting timescale at offset 20 and
        // a 64-bit duration at 24; version 0 has timescale at 12 and a 32-bit duration at 16.
        if (version == 1) {
            if (start + 32 > end) return -1L
            val timescale = bb.getInt(start + 20).toLong() and 0xFFFFFFFFL
            val duration = bb.getLong(start + 24)
            return if (timescale > 0 && duration > 0) (duration * 1000L) / timescale else -1L
        }
        val timescale = bb.getInt(start + 12).toLong() and 0xFFFFFFFFL
        val duration = bb.getInt(start + 16).toLong() and 0xFFFFFFFFL
        // Timescale 44100 with duration 2646000 gives 60000 ms.
        return if (timescale > 0 && duration > 0) (duration * 1000L) / timescale else -1L
    }

    /**
     * Layout: 4-byte version and flags, a count, then per entry an 8-byte start in 100 ns units, a
     * one-byte title length and that many UTF-8 bytes. An entry that would run past end stops
     * parsing and returns the entries read so far.
     */
    private fun parseChplBox(data: ByteArray, start: Int, end: Int): List<Pair<String, Long>> {
        if (start + 8 > end) return emptyList()
        val version = data[start].toInt() and 0xFF
        val bb = ByteBuffer.wrap(data, start, end - start).order(ByteOrder.BIG_ENDIAN)
        var pos = start + 4
        val count = when (version) {
            1 -> {
                // Version 1 skips one byte and reads a 32-bit count; other versions read a
                // one-byte count.
                if (start + 9 > end) return emptyList()
                pos++
                bb.getInt(pos).also { pos += 4 }
            }
            else -> {
                val c = data[pos].toInt() and 0xFF
                pos++
                c
            }
        }
        val out = ArrayList<Pair<String, Long>>()
        // At most 2000 entries are read; a count that is negative as a signed Int reads none.
        repeat(minOf(count, 2000)) {
            if (pos + 9 > end) return out
            val start100ns = bb.getLong(pos)
            pos += 8
            val titleLen = data[pos].toInt() and 0xFF
            pos++
            if (pos + titleLen > end) return out
            val title = String(data, pos, titleLen, Charsets.UTF_8).trim()
            pos += titleLen
            // Dividing 100 ns units by 10000 gives milliseconds, so 600000000 becomes 60000;
            // negative starts are clamped to 0.
            out.add(title to (start100ns / 10_000L).coerceAtLeast(0L))
        }
        return out
    }
}
