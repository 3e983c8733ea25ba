package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * channelOrder takes the map AppPreferences returns once groupId is reset.
 */
internal suspend fun resetChannelOrder(context: Context, groupId: String, channelOrder: MutableState<Map<String, List<String>>>) {
	channelOrder.value = AppPreferences.resetChannelOrder(context, groupId)
}
