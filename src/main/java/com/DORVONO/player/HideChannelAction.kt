/*
 * Hides one channel by passing its key to AppPreferences and storing the returned set in Compose
 * state, from a private class or a top-level function.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class HideChannelAction(
    private val context: Context,
    private val channel: TvChannel,
    private val hiddenChannels: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        hiddenChannels.value = AppPreferences.hideChannel(context, channel.key)
    }
}

suspend fun hideChannelAction(
    context: Context,
    channel: TvChannel,
    hiddenChannels: MutableState<Set<String>>
) {
    hiddenChannels.value = AppPreferences.hideChannel(context, channel.key)
}
