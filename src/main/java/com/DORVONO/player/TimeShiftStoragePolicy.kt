/*
 * Caps a requested buffer at 512 MB and at free space minus 512 MB. For example, 256 MB requested
 * with 600 MB free yields 88 MB, returned in bytes.
 */
package com.DORVONO.player

internal object TimeShiftStoragePolicy {
    const val DEFAULT_FIRE_TV_MB = 256
    const val MAX_FIRE_TV_MB = 512
    const val MIN_FREE_AFTER_BUFFER_MB = 512

    fun allowedDiskBudgetBytes(requestedMb: Int, freeBytes: Long): Long {
        if (requestedMb <= 0) return 0L
        val affordable = (freeBytes - MIN_FREE_AFTER_BUFFER_MB.toLong() * 1024 * 1024)
            .coerceAtLeast(0L)
        val requested = requestedMb.coerceAtMost(MAX_FIRE_TV_MB).toLong() * 1024 * 1024
        return minOf(requested, affordable)
    }
}
