/*
 * Declares a one-method contract for reading a span of bytes, which callers can supply as a
 * lambda.
 */
package com.syrolin.audiobooks.cloud

import java.io.IOException

fun interface ByteRangeReader {
    /**
     * Lets Java callers catch IOException; the returned array is nullable.
     */
    @Throws(IOException::class)
    fun readRange(offset: Long, length: Int): ByteArray?
}
