/*
 * Read-only lookup of fetch records by key, held in parallel arrays sorted by key and searched by
 * binary search.
 */
package com.DORVONO.player

internal class GuideOutcomeIndex(
    records: List<Pair<String, GuideFetchRecord>>
) {
    private val keys: Array<String>
    private val times: LongArray
    private val outcomes: ByteArray

    init {
        // Allows at most 65,536 records. Each state is kept as its enum ordinal in a byte and
        // mapped back through GuideFetchState.entries.
        require(records.size <= 65_536)
        val sorted = records.sortedBy { it.first }
        keys = Array(sorted.size) { sorted[it].first }
        times = LongArray(sorted.size) { sorted[it].second.checkedAt }
        outcomes = ByteArray(sorted.size) { sorted[it].second.state.ordinal.toByte() }
    }

    fun record(key: String): GuideFetchRecord? {
        val index = keys.binarySearch(key)
        // An unknown key gives null, not a record.
        if (index < 0) return null
        return GuideFetchRecord(times[index], GuideFetchState.entries[outcomes[index].toInt()])
    }

    fun state(key: String): GuideFetchState? {
        val index = keys.binarySearch(key)
        return if (index < 0) null else GuideFetchState.entries[outcomes[index].toInt()]
    }
}
