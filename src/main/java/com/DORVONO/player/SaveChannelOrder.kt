package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * channelOrder takes the returned map, not a copy built from orderedKeys here.
 */
internal suspend fun saveChannelOrder(context: Context, groupId: String, orderedKeys: List<String>, channelOrder: MutableState<Map<String, List<String>>>) {
	channelOrder.value = AppPreferences.saveChannelOrder(context, groupId, orderedKeys)
}
