/*
 * The private helper removes one group from the JSON channel-order map held in preferences; the
 * public one stores the result of AppPreferences.resetChannelOrder in Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal suspend fun resetChannelOrder(context: Context, groupId: String, channelOrder: MutableState<Map<String, List<String>>>) {
	channelOrder.value = AppPreferences.resetChannelOrder(context, groupId)
}

private suspend fun resetChannelOrder(prefs: MutablePreferences, groupId: String, result: Ref.ObjectRef<Map<String, List<String>>>) {
    val current = AppPreferences.jsonObjectToStringListMap(prefs[AppPreferences.CHANNEL_ORDER].orEmpty()).toMutableMap()
    // An absent groupId leaves the map as it is, but it is still written back.
    current.remove(groupId)
    prefs[AppPreferences.CHANNEL_ORDER] = AppPreferences.stringListMapToJson(current)
    // Hands the updated map out through the ref.
    result.element = current
}
