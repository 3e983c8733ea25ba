/*
 * Holds precomputed channel lookups by key and group, plus category counts and the key set.
 */
package com.DORVONO.player

internal data class GuideCatalogIndex(
    val channelByKey: Map<String, TvChannel>,
    val channelsByGroup: Map<String, List<TvChannel>>,
    val categoryCounts: Map<String, Int>,
    val channelKeys: Set<String>
)
