/*
 * Clears the stored hidden channels and puts the set AppPreferences returns into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun resetHiddenChannels(
    context: Context,
    hiddenChannels: MutableState<Set<String>>
) {
    hiddenChannels.value = AppPreferences.clearHiddenChannels(context)
}
