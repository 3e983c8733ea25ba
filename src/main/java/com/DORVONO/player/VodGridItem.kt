/*
 * Renders one poster card of a lazy grid by index, wiring focus through focusItemAction and clicks
 * through selectItemAction. A card asks for default focus only when its composite key equals
 * restoreFocusedItemKey.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VodGridItem(
    private val items: List<VodItem>,
    private val restoreFocusedItemKey: String,
    private val onFocusedItemChange: (VodItem?) -> Unit,
    private val onItem: (VodItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Example: providerId p1, kind movie, id 42 gives "p1:movie:42"; restoreFocusedItemKey
        // must use this exact format to match.
        val itemKey = "${item.providerId}:${item.kind}:${item.id}"
        VodPosterCard(
            item = item,
            focusedByDefault = restoreFocusedItemKey == itemKey,
            onFocused = remember(onFocusedItemChange, item) {
                focusItemAction(onFocusedItemChange, item)
            },
            onClick = remember(onItem, item) {
                selectItemAction(onItem, item)
            }
        )
    }
}
