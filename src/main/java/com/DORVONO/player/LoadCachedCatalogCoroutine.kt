/*
 * Loads the cached catalog for one provider through CatalogCache and returns null when none comes
 * back.
 */
package com.DORVONO.player

import android.content.Context

class LoadCachedCatalogCoroutine(
    private val context: Context,
    private val provider: ProviderConfig
) {
    suspend operator fun invoke(): CatalogCache.CachedCatalog? = CatalogCache.load(
        context,
        provider
    )

}
