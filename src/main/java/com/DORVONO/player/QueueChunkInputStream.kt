/*
 * Exposes byte chunks taken from a blocking queue as an InputStream, copying from the current
 * chunk until it is used up and then taking the next one. A read waits in 250 ms polls while
 * shouldContinue holds, and reports end of stream once it turns false with the queue empty.
 */
package com.DORVONO.player

import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal class QueueChunkInputStream(
    private val chunks: ArrayBlockingQueue<ByteArray>,
    private val shouldContinue: () -> Boolean,
) : InputStream() {
    private var current = ByteArray(0)
    private var position = 0

    override fun read(): Int {
        val single = ByteArray(1)
        return if (read(single, 0, 1) < 0) -1 else single[0].toInt() and 0xff
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (offset < 0 || length < 0 || offset + length > bytes.size) {
            throw IndexOutOfBoundsException()
        }
        if (length == 0) return 0
        // Loops until a nonempty chunk is held, so empty chunks in the queue are skipped rather
        // than returned as zero-byte reads.
        while (position >= current.size) {
            val next = chunks.poll() ?: if (shouldContinue()) {
                try {
                    chunks.poll(250, TimeUnit.MILLISECONDS) ?: continue
                } catch (e: InterruptedException) {
                    // An interrupted wait is reported as end of stream; the interrupt stays set for
                    // the caller.
                    Thread.currentThread().interrupt()
                    return -1
                }
            } else {
                return -1
            }
            current = next
            position = 0
        }
        val count = minOf(length, current.size - position)
        System.arraycopy(current, position, bytes, offset, count)
        position += count
        return count
    }
}
