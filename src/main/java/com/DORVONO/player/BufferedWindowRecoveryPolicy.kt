/*
 * Rules for moving playback off the start of a buffered window and for refreshing its playlist
 * once.
 */
package com.DORVONO.player

internal object BufferedWindowRecoveryPolicy {
    /**
     * Example: a 90 s window gives 20 s, a 30 s window gives 10 s, and anything under 20 s gives
     * 0.
     */
    fun safePositionMs(durationMs: Long): Long =
        minOf(20_000L, (durationMs - 20_000L).coerceAtLeast(0L))

    fun shouldAdvance(
        available: Boolean,
        durationMs: Long,
        positionMs: Long,
        playing: Boolean,
    ): Boolean = available &&
        playing &&
        durationMs >= 60_000L &&
        positionMs in 0L..6_000L

    fun shouldRefreshPlaylist(
        bufferedSource: Boolean,
        recorderHealthy: Boolean,
        alreadyTried: Boolean,
    ): Boolean = bufferedSource && recorderHealthy && !alreadyTried
}
