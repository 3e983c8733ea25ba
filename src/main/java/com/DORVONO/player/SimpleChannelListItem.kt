/*
 * Renders one row of a lazy channel list as a full-width compact button showing the channel name.
 * Gaining focus writes that row's channel into the shared focused state. A click passes the
 * channels list and this row's index to onPlay.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

internal class SimpleChannelListItem(
    private val items: List<TvChannel>,
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val channels: List<TvChannel>,
    private val focused: MutableState<TvChannel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        DORVONOCompactButton(
            title = channel.name,
            modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // Losing focus leaves the value as it is, so the last focused channel
                        // stays recorded.
                        focused.value = channel
                    }
                },
            onClick = { onPlay(channels, index) },
        )
    }
}
