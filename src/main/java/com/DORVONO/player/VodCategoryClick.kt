package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Selects a VOD category, clears the focused item and scrolls the grid back to the top.
 */
internal class VodCategoryClick(
    private val onCategoryChange: (String) -> Unit,
    private val category: VodCategory,
    private val onFocusedItemChange: (VodItem?) -> Unit,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
) : () -> Unit {
    override fun invoke() {
        onCategoryChange(category.id)
        // Cleared so a focused item from the previous category is not kept.
        onFocusedItemChange(null)
        // Launched, so the scroll runs after this returns and after the category change.
        scope.launch { gridState.scrollToItem(0) }
    }
}
