/*
 * Saves fetched categories and channels to the catalog cache, returning any thrown exception as a
 * failed Result.
 */
package com.DORVONO.player

import android.content.Context

internal fun deliverSuccess(context: Context, provider: ProviderConfig, rawCategories: List<TvCategory>, rawChannels: List<TvChannel>): Result<Unit> = runCatching {
    CatalogCache.save(context, provider, rawCategories, rawChannels)
}
