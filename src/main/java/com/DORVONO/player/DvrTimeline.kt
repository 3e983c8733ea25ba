/*
 * Position within a seekable DVR window; behindLiveMs never goes negative.
 */
package com.DORVONO.player

internal data class DvrTimeline(
    val fraction: Float,
    val elapsedMs: Long,
    val windowMs: Long,
) {
    val behindLiveMs: Long
        get() = (windowMs - elapsedMs).coerceAtLeast(0L)
}
