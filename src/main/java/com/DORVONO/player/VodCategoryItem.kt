/*
 * Renders one category entry of a lazy list as a selectable button labelled with the category name
 * and its entry count. invoke is called per index, looks the category up in items and its count in
 * categoryCounts, and marks it selected when its id equals categoryId. Clicks run the action built
 * by categoryClickAction from the callbacks, the coroutine scope and the grid state.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class VodCategoryItem(
    private val items: List<VodCategory>,
    private val categoryCounts: Map<String, Int>,
    private val categoryId: String,
    private val onCategoryChange: (String) -> Unit,
    private val onFocusedItemChange: (VodItem?) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // An id absent from categoryCounts counts as 0, so it is hidden as well.
        val count = categoryCounts[category.id] ?: 0
        // Categories without any entries are not shown
        if (count <= 0) return
        PremiumVodCategoryButton(
            text = "${category.name} ($count)",
            selected = categoryId == category.id,
            onClick = remember(onCategoryChange, category, onFocusedItemChange, coroutineScope, gridState) {
                categoryClickAction(onCategoryChange, category, onFocusedItemChange, coroutineScope, gridState)
            }
        )
    }
}
