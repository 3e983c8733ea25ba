package com.DORVONO.player

import android.content.Context

/**
 * Replaces the cached programs of a channel only when the fetch succeeded and
 * the fresh programs are usable; the fetch record is always saved.
 */
internal fun persistEpgAction(
    result: Pair<Boolean, List<EpgProgram>>,
    fresh: List<EpgProgram>,
    finishedAt: Long,
    context: Context,
    provider: ProviderConfig,
    key: String,
    fetched: GuideFetchRecord
) {
    if (result.first && guideProgramsAvailable(fresh, finishedAt)) {
        EpgCache.replaceChannel(context, provider.id, key, fresh, finishedAt)
    }
    // Saved even for a failed or unusable fetch, which keeps the old programs but records the
    // attempt.
    EpgCache.saveFetchRecord(context, provider.id, key, fetched)
}
