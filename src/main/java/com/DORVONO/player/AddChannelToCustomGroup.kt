package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun addChannelToCustomGroup(context: Context, groupId: String, channel: TvChannel, state: MutableState<Map<String, List<String>>>) {
    // State gets the map AppPreferences returns, so Compose observers recompose.
    state.value = AppPreferences.addChannelToCustomGroup(context, groupId, channel.key)
}
