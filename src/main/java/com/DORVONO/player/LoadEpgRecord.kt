/*
 * Returns the cached guide fetch record for a provider's stream, or null.
 */
package com.DORVONO.player

import android.content.Context

internal fun loadEpgRecord(ctx: Context, provider: ProviderConfig, streamId: String): GuideFetchRecord? =
    EpgCache.loadFetchRecord(ctx, provider.id, streamId)
