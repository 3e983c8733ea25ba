/*
 * Renders one row of the live TV channel list from an index into items. It looks up the channel
 * and its current program, then builds a modifier that reports focus changes through
 * ChannelFocusChangeHandler, which also gets the shared channelListFocused and categoryRailFocused
 * states. The row is drawn by CompactLiveChannelButton, and clicks go to PlayChannelAction with
 * visibleChannels and the index.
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
import androidx.compose.ui.focus.onFocusChanged
import java.time.ZoneId

// LiveTvScreen: itemsIndexed content of the channel list
internal class LiveTvChannelItemContent(
    private val items: List<TvChannel>,
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val focusedChannelKey: String?,
    private val firstChannelFocusRequester: FocusRequester,
    private val restoreChannelFocusRequester: FocusRequester,
    private val guideZone: ZoneId,
    private val isPremium: Boolean,
    private val favorites: Set<String>,
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val visibleChannels: List<TvChannel>,
    private val channelListFocused: MutableState<Boolean>,
    private val categoryRailFocused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        val current = currentProgram(programsFor(channel))
        // Keyed on the callback and the channel, so the handler is rebuilt only when one of them
        // changes, not on every recomposition.
        val onFocusChanged = remember(onFocusedChannelChange, channel) {
            ChannelFocusChangeHandler(onFocusedChannelChange, channel, channelListFocused, categoryRailFocused)
        }
        var modifier = Modifier.fillMaxWidth().onFocusChanged(onFocusChanged)
        if (index == 0) modifier = modifier.focusRequester(firstChannelFocusRequester)
        // If the first row also matches focusedChannelKey, it carries both requesters.
        if (channel.key == focusedChannelKey) modifier = modifier.focusRequester(restoreChannelFocusRequester)
        // Favorites are only marked for premium users; otherwise this is false even when the key
        // is in favorites.
        val favorite = isPremium && favorites.contains(channel.key)
        val onClick = remember(onPlay, visibleChannels, index) { PlayChannelAction(onPlay, visibleChannels, index) }
        CompactLiveChannelButton(channel, current, guideZone, favorite, modifier, onClick)
    }
}
