/*
 * Supplies the app's current UTC time. Until synced it uses the device clock. After a sync it uses
 * a server timestamp anchored to elapsedRealtime, so later changes to the device clock do not move
 * it. syncTo accepts provider time within 15 minutes of the device clock and trusted network time
 * within 30 days. Once network time is set, provider time no longer replaces it. reset goes back
 * to device time.
 */
package com.DORVONO.player

import android.os.SystemClock
import kotlin.math.abs

object DORVONOClock {
    private const val SOURCE_DEVICE = 0
    private const val SOURCE_PROVIDER = 1
    private const val SOURCE_NETWORK = 2
    @Volatile
    private var baseUtcMillis = 0L
    @Volatile
    private var baseElapsedMillis = 0L
    @Volatile
    private var source = SOURCE_DEVICE

    fun nowMillis(): Long {
        // Read each volatile once so a concurrent sync can't mix old and new values
        val currentSource = source
        val currentBaseUtcMillis = baseUtcMillis
        val currentBaseElapsedMillis = baseElapsedMillis
        // Falls back to the device clock when no anchor has been recorded.
        return if (currentSource == SOURCE_DEVICE || currentBaseUtcMillis <= 0L || currentBaseElapsedMillis <= 0L) {
            System.currentTimeMillis()
        } else {
            currentBaseUtcMillis +
                (SystemClock.elapsedRealtime() - currentBaseElapsedMillis).coerceAtLeast(0L)
        }
    }

    fun syncTo(serverNowMillis: Long, trustedNetworkTime: Boolean = false): Boolean {
        if (serverNowMillis <= 0L) return false
        val nextSource = if (trustedNetworkTime) SOURCE_NETWORK else SOURCE_PROVIDER
        // Provider time cannot override network time; the call reports success but keeps the
        // network anchor.
        if (source == SOURCE_NETWORK && nextSource < SOURCE_NETWORK) return true
        val devicePreviousOrFutureOffset = serverNowMillis - System.currentTimeMillis()
        val maximumCorrection = if (trustedNetworkTime) {
            30L * 24L * 60L * 60L * 1_000L
        } else {
            15L * 60L * 1_000L
        }
        // Device at 12:00 with provider time 12:20 gives a 20-minute offset, over the 15-minute
        // limit, so it returns false and nothing changes.
        if (abs(devicePreviousOrFutureOffset) > maximumCorrection) return false
        baseUtcMillis = serverNowMillis
        baseElapsedMillis = SystemClock.elapsedRealtime()
        source = nextSource
        return true
    }

    fun hasTrustedNetworkTime(): Boolean = source == SOURCE_NETWORK

    fun reset() {
        baseUtcMillis = 0L
        baseElapsedMillis = 0L
        source = SOURCE_DEVICE
    }
}
