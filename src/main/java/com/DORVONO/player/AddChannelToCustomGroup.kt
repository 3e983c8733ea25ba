/*
 * Forwards the channel's key and group id to AppPreferences, then puts the returned map into
 * Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun addChannelToCustomGroup(context: Context, groupId: String, channel: TvChannel, customGroupMembers: MutableState<Map<String, List<String>>>) {
	customGroupMembers.value = AppPreferences.addChannelToCustomGroup(context, groupId, channel.key)
}
