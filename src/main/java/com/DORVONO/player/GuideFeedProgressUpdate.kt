/*
 * Publishes guide-fetch progress for one provider as observable Compose state and mirrors the same
 * figures to the log.
 */
package com.DORVONO.player

import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class GuideFeedProgressUpdate(
    private val guideFeedStates: SnapshotStateMap<String, String>,
    private val provider: ProviderConfig,
    private val matched: Int,
    private val catalog: CatalogCache.CachedCatalog,
    private val programs: Int,
) {
    fun invoke() {
        // Keyed by provider id, so each call replaces that provider's earlier message. The total
        // is the catalog's channel count, so 40 matched of 120 reads "40/120".
        guideFeedStates[provider.id] =
            "Fetching guide: $matched/${catalog.channels.size} channels matched; $programs programmes"
        Log.i(
            "DORVONO_TEST",
            "GUIDE_REFRESH_PROGRESS provider=${provider.id} channels=$matched total=" +
                "${catalog.channels.size} programs=$programs",
        )
    }
}
