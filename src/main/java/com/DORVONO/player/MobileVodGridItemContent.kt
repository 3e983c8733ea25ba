/*
 * Renders one poster card for the item at a grid index and wires its visibility and selection
 * callbacks. When a movie card becomes visible and a provider is set, movie details are requested
 * once per provider-and-item key. A non-blank cover URL is written into the shared snapshot map,
 * and that change recomposes the card with the artwork.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

class MobileVodGridItemContent(
    private val items: List<VodItem>,
    private val provider: ProviderConfig?,
    private val detailArtwork: SnapshotStateMap<String, String>,
    private val detailArtworkAttempted: MutableSet<String>,
    private val onFocusedItemChange: (VodItem) -> Unit,
    private val onItem: (VodItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val scopedProvider = provider
        // Empty until a details load has stored artwork for this item id.
        val coverUrl = detailArtwork[item.id].orEmpty()
        // Loads movie details once per provider and item to fill in missing cover artwork.
        val loadDetails = remember(provider, detailArtworkAttempted) {
            { visibleItem: VodItem ->
                if (visibleItem.kind == VodKind.MOVIE && scopedProvider != null) {
                    val attemptKey = "${scopedProvider.id}:${visibleItem.id}"
                    // add returns false for a key that is already present, so repeat visibility
                    // does not send the request again. The key stays in the set even when the load
                    // fails, so each key such as "7:1201" is requested only once.
                    if (detailArtworkAttempted.add(attemptKey)) {
                        XtreamApi.loadMovieDetails(scopedProvider, visibleItem.id) { ok, details, _ ->
                            if (ok && details != null && details.coverUrl.isNotBlank()) {
                                detailArtwork[visibleItem.id] = details.coverUrl
                            }
                        }
                    }
                }
                Unit
            }
        }
        // Focus is reported before the item is opened.
        val selectItem = remember(onFocusedItemChange, item, onItem) {
            {
                onFocusedItemChange(item)
                onItem(item)
            }
        }
        MobileVodPosterCard(
            item = item,
            provider = scopedProvider,
            detailArtworkUrl = coverUrl,
            onVisible = loadDetails,
            onSelect = selectItem
        )
    }
}
