/*
 * Resolves a grid span by index: the index selects an item from items, and the span function
 * receives the grid scope together with that item.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanProvider(
    private val span: (LazyGridItemSpanScope, VodItem) -> GridItemSpan,
    private val items: List<VodItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
