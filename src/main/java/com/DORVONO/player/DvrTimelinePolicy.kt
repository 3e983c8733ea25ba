/*
 * Builds DvrTimeline values from a seekable window or a local buffer, and formats times as clocks.
 */
package com.DORVONO.player

import java.util.Locale

internal object DvrTimelinePolicy {
    /**
     * Positions past the end are clamped, so 70 s in a 60 s window gives fraction 1.0.
     */
    fun fromSeekableWindow(windowMs: Long, positionMs: Long): DvrTimeline? {
        if (windowMs <= 0L || positionMs < 0L) return null
        val clamped = positionMs.coerceAtMost(windowMs)
        return DvrTimeline(
            fraction = (clamped.toDouble() / windowMs).toFloat().coerceIn(0f, 1f),
            elapsedMs = clamped,
            windowMs = windowMs,
        )
    }

    fun atLiveWithLocalBuffer(capturedMs: Long): DvrTimeline? {
        if (capturedMs <= 0L) return null
        return DvrTimeline(1f, capturedMs, capturedMs)
    }

    fun clock(ms: Long): String {
        val total = ms.coerceAtLeast(0L) / 1000L
        // Minutes do not roll over into hours: 3,725,000 ms prints 62:05.
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }
}
