/*
 * Builds the one-line buffer status text from the captured segments and the normalized MB budget.
 */
package com.DORVONO.player

import kotlin.math.roundToLong

internal object LocalBufferDisplayPolicy {
    private const val MB = 1024L * 1024L

    fun label(
        segments: List<LocalTsSegment>,
        budgetMb: Int,
        failure: String? = null,
    ): String = when {
        failure != null -> "Buffer stopped; ordinary Live TV remains available"
        segments.isEmpty() -> "Buffer preparing • 0/${LocalTimeShiftPolicy.normalizedBudgetMb(budgetMb)} MB"
        else -> {
            val budget = LocalTimeShiftPolicy.normalizedBudgetMb(budgetMb)
            val durationMs = (segments.sumOf { segment ->
                if (segment.durationSeconds.isFinite() && segment.durationSeconds > 0.0) {
                    // Non-finite or non-positive durations count as zero, and each segment counts
                    // for at most 12 seconds.
                    segment.durationSeconds.coerceAtMost(12.0)
                } else 0.0
            } * 1000.0).roundToLong()
            // Bytes round up to whole MB: 1 byte shows as 1 MB, and 2 MB plus 1 byte shows as 3.
            val usedMb = (segments.sumOf { it.byteSize.coerceAtLeast(0L) } + MB - 1L)
                .takeIf { it > 0L }
                ?.div(MB) ?: 0L
            "Buffered ${DvrTimelinePolicy.clock(durationMs)} • $usedMb/$budget MB"
        }
    }
}
