/*
 * Gates local time-shift buffering: budgets collapse to 256 or 512 MB, and starting needs the
 * smaller of 64 MB and the budget plus 512 MB of spare disk.
 */
package com.DORVONO.player

import kotlin.math.min

object LocalTimeShiftPolicy {
    const val DEFAULT_MB = 256
    const val MAX_MB = 512
    const val MIN_START_MB = 64
    const val MIN_FREE_MB = 512

    private const val MB = 1024L * 1024L
    private val MIN_START_BYTES = MIN_START_MB * MB
    private val MIN_FREE_BYTES = MIN_FREE_MB * MB

    /**
     * Only an exact 512 is kept, so 300 or 1024 both become 256.
     */
    fun normalizedBudgetMb(value: Int): Int = when (value) {
        MAX_MB -> MAX_MB
        else -> DEFAULT_MB
    }

    fun budgetBytes(value: Int): Long = normalizedBudgetMb(value) * MB

    fun canStart(value: Int, freeBytes: Long): Boolean {
        val budget = budgetBytes(value)
        // At the default 256 MB budget, 64 + 512 = 576 MB must be free.
        return freeBytes >= min(MIN_START_BYTES, budget) + MIN_FREE_BYTES
    }

    fun isCompatibleRawTs(url: String): Boolean {
        // The query is stripped first, so "x.m3u8?t=1" still counts as a playlist.
        val path = url.substringBefore('?').lowercase()
        return (path.startsWith("http://") || path.startsWith("https://")) &&
            !path.endsWith(".m3u8") &&
            !path.endsWith(".mpd") &&
            !path.endsWith(".mp4") &&
            !path.endsWith(".mkv") &&
            !path.startsWith("rtsp://")
    }

    fun canWriteMore(freeBytes: Long): Boolean = freeBytes > MIN_FREE_BYTES
}
