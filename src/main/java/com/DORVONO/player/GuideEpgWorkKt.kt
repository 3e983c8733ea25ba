@file:JvmName("GuideEpgWorkKt")

package com.DORVONO.player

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
    // A check time later than now (for example, after a clock change) is never treated as fresh.
    if (record.checkedAt > now) return "clock_future"
    val ttl = when (record.state) {
        GuideFetchState.LOADING -> 0L
        // A READY record stays fresh for 24 hours only while its programmes are usable. LOADING is
        // never fresh.
        GuideFetchState.READY -> if (usable) 24L * 60L * 60L * 1000L else 0L
        GuideFetchState.EMPTY -> 5L * 60L * 1000L
        GuideFetchState.STALE -> 5L * 60L * 1000L
        GuideFetchState.FAILED -> 30L * 1000L
    }
    return when {
        // For example, FAILED checked 20 s ago gives "fresh_FAILED", and 40 s ago gives
        // "age_FAILED".
        now - record.checkedAt < ttl -> "fresh_${record.state}"
        record.state == GuideFetchState.READY && !usable -> "programs_expired"
        else -> "age_${record.state}"
    }
}

internal fun guideFetchFresh(record: GuideFetchRecord?, usable: Boolean, now: Long): Boolean =
    guideFetchCacheReason(record, usable, now).startsWith("fresh_")
