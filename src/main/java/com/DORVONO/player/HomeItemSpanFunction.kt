/*
 * Adapts a span function that takes the span scope and a home action into the scope-and-index form
 * a lazy grid asks for. It looks the action up by index.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class HomeItemSpanFunction(
    private val span: (LazyGridItemSpanScope, MobileHomeAction) -> GridItemSpan,
    private val items: List<MobileHomeAction>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
