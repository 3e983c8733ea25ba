/*
 * Turns a native player's live-playback readings into a time-shift window that is either
 * unavailable, with zeroed fields, or holds a clamped position that the caller can move with
 * seekBy.
 */
package com.DORVONO.player

/**
 * Describes the seekable live timeline exposed by a native player, measured
 * from the player's reported duration and live offset.
 */
internal data class NativeTimeShiftWindow(
    val available: Boolean,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val behindLiveMs: Long? = null,
) {
    /**
     * Clamps the target to one second before the end. For example, duration 60_000, position
     * 59_500 and delta 5_000 give 59_000. Returns null when no window is available.
     */
    fun seekBy(deltaMs: Long): Long? =
        if (available) (positionMs + deltaMs).coerceIn(0L, (durationMs - 1_000L).coerceAtLeast(0L)) else null

    companion object {
        fun evaluate(
            optedIn: Boolean,
            isLive: Boolean,
            seekable: Boolean,
            durationMs: Long,
            positionMs: Long,
            currentLiveOffsetMs: Long,
            unsetTime: Long,
        ): NativeTimeShiftWindow {
            if (!optedIn || !isLive || !seekable || durationMs == unsetTime || durationMs < 1_000L) {
                return NativeTimeShiftWindow(available = false)
            }
            return NativeTimeShiftWindow(
                available = true,
                positionMs = positionMs.coerceIn(0L, durationMs),
                durationMs = durationMs,
                behindLiveMs = currentLiveOffsetMs.takeIf { it != unsetTime && it >= 0L },
            )
        }
    }
}
