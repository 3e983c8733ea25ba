/*
 * Merges recovered favorite keys into the current ones, and orders both lists with
 * orderedFavoriteKeys.
 */
package com.DORVONO.player

/**
 * Preferred keys that are also favorites come first, then the remaining favorites in their own
 * order; e.g. favorites [a,b,c] with preferredOrder [c,x,a] gives [c,a,b].
 */
fun orderedFavoriteKeys(
    favorites: Collection<String>,
    preferredOrder: List<String> = emptyList(),
): List<String> {
    val value = favorites.toSet()
    return (preferredOrder.filter(value::contains) + favorites).distinct()
}

fun mergeRecoveredFavorites(
    current: List<String>,
    currentOrder: List<String>,
    recovered: List<String>,
    recoveredOrder: List<String>,
    providerIds: Set<String>,
): FavoriteRecovery {
    val orderedRecovered = orderedFavoriteKeys(recovered, recoveredOrder)
    // A key is restorable only if it is shaped provider::id, with a non-empty provider that is
    // listed in providerIds and a non-empty id.
    val restorable = orderedRecovered.filter { favorite ->
        favorite.indexOf("::") > 0 && favorite.indexOf("::") + 2 < favorite.length &&
            favorite.substringBefore("::") in providerIds
    }
    val currentSet = current.toHashSet()
    val added = restorable.filterNot(currentSet::contains)
    val favorites = current + added
    val normalizedCurrentOrder = orderedFavoriteKeys(current, currentOrder)
    // An empty currentOrder stays empty; otherwise current [a,b], currentOrder [b,x] and added [c]
    // give [b,a,c,x].
    val order = if (added.isEmpty() || currentOrder.isEmpty()) {
        currentOrder
    } else {
        (normalizedCurrentOrder + added + currentOrder).distinct()
    }
    return FavoriteRecovery(
        favorites = favorites,
        order = order,
        added = added,
        deferred = orderedRecovered.filterNot(restorable::contains),
    )
}
