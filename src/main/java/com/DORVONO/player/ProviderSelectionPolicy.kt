package com.DORVONO.player

/**
 * Moves watched to the front and drops its older copy, keeping ten; for example [a, b] with b
 * watched gives [b, a].
 */
fun recentOrder(previous: List<String>, watched: String): List<String> =
    (listOf(watched) + previous.filterNot { it == watched }).distinct().take(10)

/**
 * Category ids that are unknown or no longer present fall back to "all".
 */
fun validGuideCategory(id: String, categoryIds: Set<String>, customIds: Set<String>): String =
    if (id == "all" || id == "favorites" || id in categoryIds || id in customIds) id else "all"

/**
 * Bounded provider memory: stores [item] under [id] as the newest entry and
 * keeps at most two catalogs. The oldest entries that are neither [pinned]
 * nor [id] are evicted first.
 */
fun <T> boundedProviderCatalogs(old: Map<String, T>, id: String, item: T, pinned: String): Map<String, T> {
    val next = LinkedHashMap(old)
    // Removing first moves an existing id to the newest end, because reassigning a key keeps its
    // old LinkedHashMap position.
    next.remove(id); next[id] = item
    while (next.size > 2) {
        // With more than two entries, at least one is neither pinned nor id, so first() cannot
        // throw.
        val eldest = next.keys.first { it != pinned && it != id }
        next.remove(eldest)
    }
    return next
}

/**
 * Resolve where the guide should land from the two scroll memories: the
 * retained position wins over the session fallback. Neither known → top.
 */
fun guideRestoreIndex(keys: List<String>, retained: String?, session: String?): Int {
    // A key missing from the list gives -1, so the next memory is tried.
    retained?.let { key -> keys.indexOf(key).takeIf { it >= 0 }?.let { return it } }
    session?.let { key -> keys.indexOf(key).takeIf { it >= 0 }?.let { return it } }
    return 0
}

/**
 * The "Recently seen" row: the first channel per key, at most ten.
 */
fun recentDisplayChannels(items: List<TvChannel>): List<TvChannel> =
    items.distinctBy { it.key }.take(10)

/**
 * A catalog load may only publish while the requested provider is still
 * among the current providers and enabled.
 */
fun catalogResultIsCurrent(requested: ProviderConfig, current: List<ProviderConfig>): Boolean =
    current.any { it.enabled && it == requested }

/**
 * One effective provider scope for every Live catalog surface. The
 * all-providers pseudo-scope returns the list unchanged.
 */
fun catalogProvidersForScope(scope: String, providers: List<ProviderConfig>): List<ProviderConfig> =
    if (scope == ALL_PROVIDERS_ID) providers else providers.filter { it.id == scope }

/**
 * Playback list for [owner]: the browsed list if it contains the owner,
 * otherwise the cached one, limited to the owner's provider. Falls back to
 * the owner alone when it is not part of that list.
 */
fun playbackChannelsForOwner(owner: TvChannel, browsed: List<TvChannel>, cached: List<TvChannel>): List<TvChannel> {
    val source = if (browsed.any { it.key == owner.key }) browsed else cached
    val sameProvider = source.filter { it.providerId == owner.providerId }
    return sameProvider.takeIf { it.any { candidate -> candidate.key == owner.key } } ?: listOf(owner)
}
