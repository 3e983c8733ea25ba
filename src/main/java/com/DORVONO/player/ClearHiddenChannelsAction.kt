/*
 * Clears hidden channels through AppPreferences and puts the returned set into Compose state, from
 * either a private class's invoke or a top-level suspend function.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class ClearHiddenChannelsAction(
    private val context: Context,
    private val hiddenChannels: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        hiddenChannels.value = AppPreferences.clearHiddenChannels(context)
    }
}

suspend fun clearHiddenChannelsAction(
    context: Context,
    hiddenChannels: MutableState<Set<String>>
) {
    hiddenChannels.value = AppPreferences.clearHiddenChannels(context)
}
