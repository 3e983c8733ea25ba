/*
 * Turns ciphertext from a stream into plaintext through a cipher already initialised for
 * decryption, and separately reads a Reader into a String under a character cap. read pulls up to
 * 32 KiB of input at a time, passes it through cipher.update, and serves bytes from the resulting
 * output array until it is drained. When input ends, doFinal yields the last bytes and, for an
 * authenticated mode, checks the tag. Both helpers throw IOException once their budget is
 * exceeded.
 */
package com.DORVONO.player

import java.io.IOException
import java.io.InputStream
import java.io.Reader
import javax.crypto.Cipher

class CatalogDecryptingStream(
    private val input: InputStream,
    private val cipher: Cipher,
    private val maxBytes: Long = 24L * 1024L * 1024L
) : InputStream() {
    private val buffer = ByteArray(32 * 1024)
    private var output = ByteArray(0)
    private var offset = 0
    /**
     * Running total of input bytes read so far, compared against maxBytes, which limits ciphertext
     * read and not plaintext produced.
     */
    private var consumed = 0L
    /**
     * Set once input has ended and doFinal has run, so later reads return -1 instead of calling
     * doFinal again.
     */
    private var ended = false

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // Loops because update may return an empty array or null, as GCM decryption does while it
        // holds data back until doFinal, so one input chunk can yield nothing to return.
        while (offset == output.size) {
            if (ended) return -1
            val read = input.read(buffer)
            output = if (read < 0) {
                ended = true
                // A failed doFinal, such as a tag mismatch, surfaces as IOException, so callers
                // handle it like any stream error.
                try { cipher.doFinal() } catch (failure: Exception) { throw IOException("Catalog authentication failed", failure) }
            } else {
                consumed += read
                if (consumed > maxBytes) throw IOException("Catalog exceeds cache memory budget")
                cipher.update(buffer, 0, read) ?: ByteArray(0)
            }
            offset = 0
        }
        val count = minOf(len, output.size - offset)
        output.copyInto(b, off, offset, offset + count)
        offset += count
        return count
    }

    override fun close() {
        output = ByteArray(0)
        input.close()
    }
}

fun readBoundedText(reader: Reader, limit: Int): String {
    val output = StringBuilder(minOf(limit, 8192))
    val buffer = CharArray(4096)
    while (true) {
        val read = reader.read(buffer)
        if (read < 0) break
        // Checked before appending, so the result never exceeds limit: with limit 10 and 8 chars
        // held, a read of 4 gives 12 > 10 and throws.
        if (output.length.toLong() + read > limit) throw IOException("Provider response exceeds guide budget")
        output.appendRange(buffer, 0, read)
    }
    return output.toString()
}
