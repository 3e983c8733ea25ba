package com.DORVONO.player

/**
 * Tracks rendered-frame progress of a multiview slot and reports a stall once
 * the frame count has not changed for [timeoutMs].
 */
internal class MultiviewProgressWatch(private val timeoutMs: Long = 15_000L) {
    private var frames = -1
    private var lastProgressMs = -1L

    fun reset() {
        frames = -1
        lastProgressMs = -1L
    }

    fun sample(nowMs: Long, renderedFrames: Int, expectsFrames: Boolean): Boolean {
        if (!expectsFrames || renderedFrames < 0) {
            reset()
            return false
        }
        // A first sample after reset, or any changed count (even a lower one), restarts the timer;
        // a stall means unchanged for timeoutMs.
        if (lastProgressMs < 0L || renderedFrames != frames) {
            frames = renderedFrames
            lastProgressMs = nowMs
        }
        return nowMs - lastProgressMs >= timeoutMs
    }
}
