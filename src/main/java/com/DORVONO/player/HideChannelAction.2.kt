package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun hideChannelAction(
    context: Context,
    channel: TvChannel,
    hiddenChannels: MutableState<Set<String>>
) {
    // State takes the set returned by hideChannel, not a locally added key.
    hiddenChannels.value = AppPreferences.hideChannel(context, channel.key)
}
