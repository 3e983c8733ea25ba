/*
 * Queues keyed guide jobs in three tiers (visible 2, category 1, other 0) up to maxPending, and
 * marks taken keys active until finish, so callers offer, take, then finish each key. The helpers
 * below choose between cached and fresh programmes and time out fetch records.
 */
package com.DORVONO.player

internal class GuideEpgWork<T>(
    private val maxPending: Int = 32
) {
    private val pending = LinkedHashMap<String, Pending<T>>()
    private val active = mutableMapOf<String, Boolean>()

    val pendingCount: Int get() = pending.size

    fun offer(key: String, value: T, visible: Boolean, category: Boolean = false): Boolean {
        // Keys that were taken but not yet finished cannot be offered again.
        if (active.containsKey(key)) return false
        val priority = when {
            visible -> 2
            category -> 1
            else -> 0
        }
        // A duplicate key is only upgraded to a higher tier, and it keeps its queue position.
        pending[key]?.let { existing ->
            if (priority > existing.priority) {
                pending[key] = Pending(value, priority)
                return true
            }
            return false
        }
        if (pending.size >= maxPending) {
            // When the queue is full, the oldest lower-tier entry is evicted; if every entry is
            // the same tier or higher, the offer is refused.
            val evict = pending.entries.firstOrNull { it.value.priority < priority }?.key ?: return false
            pending.remove(evict)
        }
        pending[key] = Pending(value, priority)
        return true
    }

    fun take(): Pair<String, T>? {
        // The oldest visible entry goes first. While a non-visible job is active, nothing else is
        // handed out; otherwise the oldest category entry goes next, then the oldest entry
        // overall.
        val key = pending.entries.firstOrNull { it.value.priority == 2 }?.key
            ?: if (active.values.any { !it }) null else pending.entries.firstOrNull { it.value.priority == 1 }?.key
                ?: pending.keys.firstOrNull()
        key ?: return null
        val next = pending.remove(key) ?: return null
        // Marks whether the job was visible, which controls what take hands out next.
        active[key] = next.priority == 2
        return key to next.value
    }

    fun retainVisible(keys: Set<String>) {
        pending.entries.removeAll { it.value.priority == 2 && it.key !in keys }
    }

    fun retainCategory(keys: Set<String>) {
        pending.entries.removeAll { it.value.priority == 1 && it.key !in keys }
    }

    fun finish(key: String) {
        active.remove(key)
    }

    private data class Pending<T>(val value: T, val priority: Int)
}

/**
 * Fresh programmes replace the cache only when guideProgramsAvailable accepts them at now.
 */
internal fun keepUsableGuide(
    cached: List<EpgProgram>,
    fresh: List<EpgProgram>,
    now: Long
): List<EpgProgram> = if (guideProgramsAvailable(fresh, now)) fresh else cached

internal fun stopViewingOnBackground(inPip: Boolean): Boolean = !inPip

internal fun guideFetchCacheReason(
    record: GuideFetchRecord?,
    usable: Boolean,
    now: Long
): String {
    record ?: return "missing"
    if (record.checkedAt > now) return "clock_future"
    // Example: a FAILED record checked 20 s ago gives fresh_FAILED, and one checked 40 s ago gives
    // age_FAILED. A LOADING record is never fresh.
    val ttl = when (record.state) {
        GuideFetchState.LOADING -> 0L
        GuideFetchState.READY -> if (usable) 24L * 60L * 60L * 1000L else 0L
        GuideFetchState.EMPTY -> 5L * 60L * 1000L
        GuideFetchState.STALE -> 5L * 60L * 1000L
        GuideFetchState.FAILED -> 30L * 1000L
    }
    return when {
        now - record.checkedAt < ttl -> "fresh_${record.state}"
        record.state == GuideFetchState.READY && !usable -> "programs_expired"
        else -> "age_${record.state}"
    }
}

internal fun guideFetchFresh(record: GuideFetchRecord?, usable: Boolean, now: Long): Boolean =
    guideFetchCacheReason(record, usable, now).startsWith("fresh_")
