/*
 * Draws one category row of a lazy list as a button, prefixing "✓ " when its id equals the shared
 * selected id; clicking stores that id in that shared state.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CategoryButtonItem(
    private val items: List<TvCategory>,
    private val selectedCategory: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val selected = item.id == selectedCategory.value
        // Keyed on item, so the same lambda is reused across recompositions.
        val clickAction = remember(item) {
            { selectedCategory.value = item.id }
        }
        ManagementButton(text = "${if (selected) "✓ " else ""}${item.name}", onClick = clickAction)
    }
}
