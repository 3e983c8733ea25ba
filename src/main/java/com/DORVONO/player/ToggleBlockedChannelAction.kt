/*
 * Toggles the channel's key through AppPreferences and assigns the returned set to the state, so
 * Compose readers recompose.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun toggleBlockedChannelAction(
    context: Context,
    channel: TvChannel,
    blockedChannels: MutableState<Set<String>>
) {
    blockedChannels.value = AppPreferences.toggleBlockedChannel(context, channel.key)
}
