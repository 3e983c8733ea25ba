/*
 * Adapts a per-item span function so a lazy grid can ask for spans by index, passing its span
 * scope through unchanged.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MobileVodGridSpanLambda(
    private val span: (LazyGridItemSpanScope, VodItem) -> GridItemSpan,
    private val items: List<VodItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
