package com.DORVONO.player

import android.content.Context

/**
 * Passes markRefresh = true for refreshed entries, stamped with the current DORVONOClock time.
 */
private fun mergeRefreshedPrograms(
    context: Context,
    provider: ProviderConfig,
    refreshedPrograms: Map<String, List<EpgProgram>>
) {
    // Merges the refreshed channels into the provider's cached guide.
    EpgCache.mergeProvider(context, provider.id, refreshedPrograms, DORVONOClock.nowMillis(), markRefresh = true)
}
