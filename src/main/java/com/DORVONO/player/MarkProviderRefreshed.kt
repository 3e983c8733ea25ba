package com.DORVONO.player

import android.content.Context

/**
 * Stamps the provider's guide refresh time with the current DORVONOClock time.
 */
private fun markProviderRefreshed(context: Context, provider: ProviderConfig) {
    EpgCache.markProviderRefreshed(context, provider.id, DORVONOClock.nowMillis())
}
