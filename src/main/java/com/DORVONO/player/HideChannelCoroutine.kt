/*
 * Hides one channel by its key through AppPreferences, puts the returned set of hidden keys into
 * the shared Compose state, then shows a short toast naming the channel.
 */
package com.DORVONO.player

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class HideChannelCoroutine(
    private val context: Context,
    private val channel: TvChannel,
    private val hiddenChannelsState: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        val updatedHiddenChannels = AppPreferences.hideChannel(context, channel.key)
        hiddenChannelsState.value = updatedHiddenChannels
        Toast.makeText(
            context,
            "${channel.name} hidden from channel lists.",
            Toast.LENGTH_SHORT
        ).show()
    }

}
