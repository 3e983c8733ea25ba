/*
 * Turns the raw categories and channels of the providers into what the live screens show, and
 * loads those raw catalogs. buildLiveCatalog reads the user's hidden sets, saved orders,
 * favourites, recents and custom groups once, and derives every rail from one de-duplicated list
 * of visible channels, so no rail can hold a hidden channel. rememberLiveCatalogs keeps a map from
 * provider id to that provider's raw catalog. One coroutine per provider in scope fills the map,
 * first from the cache and then from the network. A change of scope cancels every load and drops
 * the catalogs of providers that are no longer in scope.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * The live catalog as the screens show it: hidden channels and groups left out, the saved orders
 * applied. [groups] holds the channels of every rail id: "all", "favorites", "recent", the
 * `custom:<uuid>` groups and the provider categories.
 */
internal class LiveCatalog(
    val categories: List<TvCategory>,
    val channels: List<TvChannel>,
    val groups: Map<String, List<TvChannel>>
) {
    /**
     * Built from the visible "all" list, so a lookup finds only channels that are not hidden, and
     * each key appears once because the list was de-duplicated by key.
     */
    val channelByKey: Map<String, TvChannel> = channels.associateBy { it.key }

    /**
     * An unknown rail id, or a hidden custom group that was never added, gives an empty list
     * rather than null.
     */
    fun channelsOf(id: String): List<TvChannel> = groups[id].orEmpty()
}

/** [list] in the saved order of its keys; keys the order does not name follow in their own order. */
private fun ordered(list: List<TvChannel>, order: List<String>?): List<TvChannel> {
    // With no saved order the same list instance comes back unchanged.
    if (order.isNullOrEmpty()) return list
    val byKey = list.associateBy { it.key }
    val first = order.mapNotNull { byKey[it] }
    // Example: for list [a, b, c] and order [c, x, a], first is [c, a], because x is not in the
    // list and is dropped; [c, a, a, b, c] de-duplicated by key gives [c, a, b].
    return (first + list).distinctBy { it.key }
}

internal fun buildLiveCatalog(
    rawCategories: List<TvCategory>,
    rawChannels: List<TvChannel>,
    user: UserState
): LiveCatalog {
    // Each user state is read once here, so the whole catalog comes from one consistent snapshot.
    val hiddenGroups = user.hiddenGroups.value
    val hiddenChannels = user.hiddenChannels.value
    val channelOrder = user.channelOrder.value
    // A channel is dropped if either its own key or its group is hidden; when two entries share a
    // key, the first one in provider order wins.
    val visible = rawChannels.filter { it.key !in hiddenChannels && it.groupId !in hiddenGroups }
        .distinctBy { it.key }
    val byKey = visible.associateBy { it.key }
    val categoryOrder = user.categoryOrder.value
    val shownCategories = rawCategories.filter { it.id !in hiddenGroups }.distinctBy { it.id }
    // Categories follow the same rule as ordered(): the saved ids come first, and ids that no
    // longer exist are skipped.
    val categories = (categoryOrder.mapNotNull { id -> shownCategories.firstOrNull { it.id == id } } + shownCategories)
        .distinctBy { it.id }
    // Insertion order is kept, so the rails come out as all, favorites, recent, custom groups,
    // then categories in their display order.
    val groups = LinkedHashMap<String, List<TvChannel>>()
    groups["all"] = ordered(visible, channelOrder["all"])
    // Favourites and recents are looked up in byKey, so a favourite that is hidden or no longer
    // served simply disappears from its rail.
    groups["favorites"] = orderedFavoriteKeys(user.favorites.value, channelOrder["favorites"].orEmpty())
        .mapNotNull { byKey[it] }
    // Recents keep their stored order; no saved channel order is applied to them.
    groups["recent"] = user.recents.value.mapNotNull { byKey[it] }
    for ((id, _) in user.customGroups.value) {
        // A hidden custom group gets no entry at all, so channelsOf returns empty for it.
        if (id in hiddenGroups) continue
        groups[id] = ordered(user.customGroupMembers.value[id].orEmpty().mapNotNull { byKey[it] }, channelOrder[id])
    }
    // Hidden groups were already filtered out of visible, so byGroup only holds shown groups.
    val byGroup = visible.groupBy { it.groupId }
    for (category in categories) groups[category.id] = ordered(byGroup[category.id].orEmpty(), channelOrder[category.id])
    // getValue cannot fail here, because "all" was put into the map above.
    return LiveCatalog(categories, groups.getValue("all"), groups)
}

/** One provider's live catalog from its server, or null with the failure logged by the client. */
private suspend fun loadLiveCatalogFromProvider(provider: ProviderConfig): Pair<List<TvCategory>, List<TvChannel>>? =
    suspendCancellableCoroutine { continuation ->
        val done: (Boolean, List<TvCategory>, List<TvChannel>, String) -> Unit = { ok, categories, channels, _ ->
            if (continuation.isActive) continuation.resume(if (ok) categories to channels else null)
        }
        // Every branch calls done exactly once when the load ends; the isActive check in done
        // makes a callback that arrives after cancellation a no-op instead of a resume of a dead
        // continuation.
        when (provider.type) {
            ProviderType.XTREAM -> XtreamApi.loadLiveCatalog(provider, done)
            ProviderType.STALKER -> StalkerApi.loadLiveCatalog(provider, done)
            // The M3U loader reports one result object, which is split here into the categories
            // and channels that done expects; the message is ignored in every branch.
            ProviderType.M3U -> M3uApi.loadPlaylist(provider.id, provider.m3uUrl) { ok, result, message ->
                done(ok, result.categories, result.channels, message)
            }
        }
    }

/**
 * The raw live catalogs of the enabled providers in [scopeId], by provider id: first from the
 * encrypted CatalogCache, then, when that is missing or older than a day, from the provider,
 * saved back to the cache. A result is published only while its provider is still current.
 */
@Composable
internal fun rememberLiveCatalogs(
    context: Context,
    providers: List<ProviderConfig>,
    scopeId: String
): State<Map<String, Pair<List<TvCategory>, List<TvChannel>>>> {
    // Remembered without keys, so the map outlives recompositions and changes of scope; the effect
    // below trims it instead.
    val catalogs = remember { mutableStateOf<Map<String, Pair<List<TvCategory>, List<TvChannel>>>>(emptyMap()) }
    // Coroutines started earlier read this to see the provider list as it is now, not as it was
    // when they were launched.
    val currentProviders = rememberUpdatedState(providers)
    val inScope = catalogProvidersForScope(scopeId, providers.filter { it.enabled })
    // Keyed on the in-scope list: any change cancels every running load and starts afresh.
    LaunchedEffect(inScope) {
        // Keeps only the catalogs of providers that are still in scope, so a removed provider's
        // channels vanish at once.
        catalogs.value = catalogs.value.filterKeys { id -> inScope.any { it.id == id } }
        // Each provider loads in its own child coroutine, so a slow server does not hold back the
        // others.
        for (provider in inScope) launch {
            val cached = withContext(Dispatchers.IO) { LoadCachedCatalogCoroutine(context, provider)() }
            // The cached catalog is shown at once, even when it is stale, as long as the provider
            // is still current.
            if (cached != null && catalogResultIsCurrent(provider, currentProviders.value)) {
                catalogs.value += provider.id to (cached.categories to cached.channels)
            }
            // A fresh cache ends the work; a stale one stays on screen while the network load
            // runs.
            if (cached?.isFresh == true) return@launch
            val loaded = loadLiveCatalogFromProvider(provider)
            // The provider may have been edited or removed during the network call; in that case
            // nothing is saved or published.
            if (!catalogResultIsCurrent(provider, currentProviders.value)) return@launch
            if (loaded != null) {
                // The save runs on IO and is done before the result is published.
                withContext(Dispatchers.IO) { deliverSuccess(context, provider, loaded.first, loaded.second) }
                catalogs.value += provider.id to loaded
            } else if (cached == null) {
                // The provider did not answer: whatever the cache holds by now is shown instead.
                withContext(Dispatchers.IO) { loadCatalogForProvider(context, provider) }
                    ?.let { catalogs.value += provider.id to (it.categories to it.channels) }
            }
        }
    }
    // Callers read the map through State, so they recompose whenever a provider's entry is added
    // or dropped.
    return catalogs
}
