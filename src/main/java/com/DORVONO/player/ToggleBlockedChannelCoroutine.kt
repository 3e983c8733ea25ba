/*
 * Passes one channel key to AppPreferences.toggleBlockedChannel and replaces the shared Compose
 * state with the set of blocked keys it returns.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

class ToggleBlockedChannelCoroutine(
    private val context: Context,
    private val channel: TvChannel,
    private val blockedChannelsState: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        val updatedBlockedChannels = AppPreferences.toggleBlockedChannel(context, channel.key)
        blockedChannelsState.value = updatedBlockedChannels
    }

}
