/*
 * Provides an index-based key lookup for lazy lists and the composable for one category entry.
 * IndexedKeyLookup turns an (index, item) key function into an index-only function by reading
 * items[index] itself.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class IndexedKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

// One entry of the category list; the first entry takes the initial focus.
@Composable
internal fun LazyItemScope.MultiViewCategoryItem(
    index: Int,
    category: TvCategory,
    firstCategoryFocus: FocusRequester,
    selectedCategoryId: MutableState<String?>,
    query: MutableState<String>
) {
    val label = if (selectedCategoryId.value == category.id) "\u2713 " + category.name else category.name
    val modifier = Modifier.fillMaxWidth()
        .then(if (index == 0) Modifier.focusRequester(firstCategoryFocus) else Modifier)
    // The click lambda is remembered against the two state holders and the category, so it stays
    // the same object across recompositions until one of them changes.
    val onClick = remember(selectedCategoryId, category, query) {
        {
            selectedCategoryId.value = category.id
            // Choosing a category also clears the search query.
            query.value = ""
        }
    }
    DORVONOCompactButton(label, modifier, onClick = onClick)
}
