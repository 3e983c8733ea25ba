/*
 * Builds one full-width button for an episode that plays it on click. The handler is remembered,
 * so it is reused until onPlay or the episode changes.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SeriesEpisodeItemContent(
    private val items: List<SeriesEpisode>,
    private val onPlay: (SeriesEpisode) -> Unit
) {
    @Composable
 operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        DORVONOCompactButton(
            title = "E${ep.episode}  ${ep.name}",
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onPlay, ep) { SeriesEpisodePlayClick(onPlay = onPlay, episode = ep) }
        )
    }
}
