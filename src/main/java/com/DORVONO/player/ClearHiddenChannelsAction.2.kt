package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun clearHiddenChannelsAction(
    context: Context,
    hiddenChannels: MutableState<Set<String>>
) {
    // Assign whatever set clearHiddenChannels returns, rather than assuming it is empty.
    hiddenChannels.value = AppPreferences.clearHiddenChannels(context)
}
