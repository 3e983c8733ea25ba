package com.DORVONO.player

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Coalesces category focus signals and hands the newest one to [onPreview]
 * once the signals have gone quiet and scrolling has settled.
 */
internal suspend fun settledGuideCategoryPreviews(
    signals: ReceiveChannel<String>,
    waitForScrollIdle: suspend () -> Unit,
    onPreview: (String) -> Unit,
    idleMillis: Long = 120L
) {
    // Runs until signals is closed; each settled burst produces exactly one onPreview call.
    for (initial in signals) {
        var latest = initial
        while (true) {
            // Let a rapid held-key burst settle before doing any category scan or selection-sized work.
            // A close ends the burst like a timeout, so its newest signal is still previewed.
            val next = withTimeoutOrNull(idleMillis) { signals.receiveCatching().getOrNull() }
            if (next != null) {
                latest = next
                continue
            }

            waitForScrollIdle()
            // A newer category may already be queued; take it and let the burst settle again.
            latest = signals.tryReceive().getOrNull() ?: break
        }
        // Only the newest signal of a burst reaches onPreview; earlier ones are dropped.
        onPreview(latest)
    }
}
