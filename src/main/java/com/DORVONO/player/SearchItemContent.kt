/*
 * Builds one full-width search result button. It reports focus changes to the shared focused state
 * and plays the result list from this position on click. Both handlers are remembered per channel
 * or click inputs.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

internal class SearchItemContent(
    private val items: List<TvChannel>,
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val results: List<TvChannel>,
    private val focused: MutableState<TvChannel?>
) {
    @Composable
 operator fun invoke(scope: LazyItemScope, index: Int) {
        // The channel comes from items, but the click passes the same index into results, so both
        // lists must share one order.
        val c = items[index]
        DORVONOCompactButton(
            title = c.name,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged(remember(c) { SearchChannelFocusListener(c, focused) }),
            onClick = remember(onPlay, results, index) { SearchPlayClick(onPlay = onPlay, results, index) }
        )
    }
}
