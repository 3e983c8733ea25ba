package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun removeChannelFromCustomGroup(context: Context, groupId: String, channel: TvChannel, state: MutableState<Map<String, List<String>>>) {
    // Channels are matched by key; state takes the map AppPreferences returns.
    state.value = AppPreferences.removeChannelFromCustomGroup(context, groupId, channel.key)
}
