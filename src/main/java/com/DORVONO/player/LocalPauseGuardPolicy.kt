/*
 * Picks why a local-buffer pause must end, if at all: a time limit, or playback nearing the oldest
 * buffered edge.
 */
package com.DORVONO.player

internal object LocalPauseGuardPolicy {
    const val MAX_PAUSE_MS = 330_000L

    private const val WARNING_POSITION_MS = 25_000L

    enum class Reason {
        TIME_LIMIT,
        OLDEST_EDGE,
    }

    fun reason(
        pauseElapsedMs: Long,
        seekable: Boolean,
        windowDurationMs: Long,
        windowPositionMs: Long,
        usedBytes: Long,
        capacityBytes: Long,
    ): Reason? = when {
        pauseElapsedMs >= MAX_PAUSE_MS -> Reason.TIME_LIMIT
        // The oldest-edge case applies once usage reaches 90% of capacity, for example 900 of 1000
        // bytes, with the position in the first 25 s.
        capacityBytes > 0L &&
            usedBytes >= capacityBytes * 9L / 10L &&
            seekable &&
            windowDurationMs >= 30_000L &&
            windowPositionMs in 0L..WARNING_POSITION_MS -> Reason.OLDEST_EDGE
        else -> null
    }
}
