/*
 * Focus callback for one channel row: it mirrors the row's focus into channelListFocused and, when
 * the row gains focus, clears the rail flag and reports this channel.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ChannelFocusChangeHandler(
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val channel: TvChannel,
    private val channelListFocused: MutableState<Boolean>,
    private val categoryRailFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Written on every call, so losing focus sets it false; the steps below run only on gain.
        channelListFocused.value = state.isFocused
        if (state.isFocused) {
            categoryRailFocused.value = false
            onFocusedChannelChange(channel)
        }
    }
}
