package com.DORVONO.player

import android.content.Context

// Passive cache lookup: reads the provider's catalogue from the local catalogue cache.
internal fun loadCatalogForProvider(context: Context, provider: ProviderConfig): CatalogCache.CachedCatalog? =
    CatalogCache.load(context, provider)
