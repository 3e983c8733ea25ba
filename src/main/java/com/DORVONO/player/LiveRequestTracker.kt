/*
 * Keeps a locked per-key count of open requests, raised by opened and lowered by closed.
 */
package com.DORVONO.player

import androidx.media3.common.util.UnstableApi

@UnstableApi
internal object LiveRequestTracker {
    private val active = linkedMapOf<String, Int>()

    @Synchronized
    fun opened(key: String) {
        active[key] = (active[key] ?: 0) + 1
    }

    @Synchronized
    fun closed(key: String) {
        val next = (active[key] ?: 0) - 1
        // A count reaching zero or below removes the key, so count then reports 0.
        if (next <= 0) active.remove(key) else active[key] = next
    }

    @Synchronized
    fun count(key: String): Int = active[key] ?: 0
}
