/*
 * Accumulates received bytes and last receive time per key in a concurrent map, returning 0 for
 * unknown keys.
 */
package com.DORVONO.player

import androidx.media3.common.util.UnstableApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@UnstableApi
internal object LiveTransferStats {
    private data class Counters(
        val bytes: AtomicLong = AtomicLong(),
        val last: AtomicLong = AtomicLong()
    )

    private val values = ConcurrentHashMap<String, Counters>()

    fun received(key: String, count: Int, now: Long) {
        // Evict one key with no open requests once the map grows past its bound.
        if (values.size > 32) {
            values.keys
                .firstOrNull { LiveRequestTracker.count(it) == 0 }
                ?.let(values::remove)
        }
        /**
         * Atomic counters let several data sources update one key without a lock.
         */
        val counters = values.getOrPut(key, ::Counters)
        counters.bytes.addAndGet(count.toLong())
        counters.last.set(now)
    }

    fun bytes(key: String): Long = values[key]?.bytes?.get() ?: 0L

    fun last(key: String): Long = values[key]?.last?.get() ?: 0L
}
