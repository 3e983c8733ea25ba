package com.DORVONO.player

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decides whether an upstream transport chunk is accepted by the recorder queue.
 * While no live reader is attached, a full queue is waited on in slices for up
 * to [bufferedWaitMs] before the chunk is reported as not admitted.
 */
internal class RecorderChunkAdmission(
    private val bufferedWaitMs: Long = MAX_BUFFERED_WAIT_MS,
    private val waitSliceMs: Long = 50L,
) {
    enum class Result { ACCEPTED, FULL, STOPPED }

    fun offer(
        queue: ArrayBlockingQueue<ByteArray>,
        chunk: ByteArray,
        canContinue: () -> Boolean,
        liveAttached: () -> Boolean,
    ): Result {
        if (!canContinue()) return Result.STOPPED
        if (queue.offer(chunk)) return Result.ACCEPTED
        // With a live reader attached a full queue is reported at once instead of waiting.
        if (liveAttached()) return Result.FULL
        // The deadline is fixed once; e.g. 2_000 ms with 50 ms slices allows about 40 timed
        // offers.
        val deadlineNs = System.nanoTime() + bufferedWaitMs.coerceAtLeast(0L) * 1_000_000L
        // Waiting stops early if recording stops or a live reader attaches; the result then
        // depends on canContinue.
        while (canContinue() && !liveAttached()) {
            val remainingNs = deadlineNs - System.nanoTime()
            if (remainingNs <= 0L) break
            // Each slice is capped by the remaining time, and a waitSliceMs of zero or less is
            // raised to 1 ms.
            val sliceNs = remainingNs.coerceAtMost(waitSliceMs.coerceAtLeast(1L) * 1_000_000L)
            try {
                if (queue.offer(chunk, sliceNs, TimeUnit.NANOSECONDS)) {
                    return Result.ACCEPTED
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the calling thread still sees it.
                Thread.currentThread().interrupt()
                return Result.STOPPED
            }
        }
        return if (canContinue()) Result.FULL else Result.STOPPED
    }

    companion object {
        const val MAX_BUFFERED_WAIT_MS = 2_000L
        const val CAPACITY_CHUNKS = 256
    }
}
