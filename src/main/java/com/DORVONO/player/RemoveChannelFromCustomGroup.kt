/*
 * Forwards the channel's key and group id to AppPreferences for removal, then puts the returned
 * map into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun removeChannelFromCustomGroup(context: Context, groupId: String, channel: TvChannel, customGroupMembers: MutableState<Map<String, List<String>>>) {
	customGroupMembers.value = AppPreferences.removeChannelFromCustomGroup(context, groupId, channel.key)
}
