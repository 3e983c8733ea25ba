/*
 * Picks the cached catalog's channels whose keys are in the recent set, keeping catalog order.
 */
package com.DORVONO.player

private fun filterLabels(catalog: CatalogCache.CachedCatalog, recentKeys: Set<String>): List<TvChannel> = catalog.channels.filter { it.key in recentKeys }
