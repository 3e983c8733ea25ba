/*
 * Draws one row of the guide list from its index. It numbers the row, marks favorites, and
 * attaches a click object that focuses the channel and plays it.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GuideChannelItemContent(
    private val items: List<TvChannel>,
    private val isPremium: Boolean,
    private val favorites: Set<String>,
    private val programsFor: (TvChannel) -> List<XtreamProgramItem>?,
    private val requestEpg: (TvChannel) -> Unit,
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val onPlayLive: (List<TvChannel>, Int) -> Unit,
    private val visibleChannels: List<TvChannel>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Row numbers are one-based positions in the list, so index 0 shows as channel 1.
        val number = index + 1
        // A favorite mark needs premium, so a non-premium user sees no favorites even when the key
        // is in the set.
        val favorite = isPremium && channel.key in favorites
        MobileGuideChannelRow(
            channel = channel,
            number = number,
            favorite = favorite,
            programsFor = programsFor,
            requestEpg = requestEpg,
            onClick = remember(onFocusedChannelChange, channel, onPlayLive, visibleChannels, index) {
                GuideChannelClickAction(
                    onFocusedChannelChange = onFocusedChannelChange,
                    channel = channel,
                    onPlayLive = onPlayLive,
                    visibleChannels = visibleChannels,
                    index = index,
                )
            },
        )
    }
}
