/*
 * The private helper writes one group's key list into the JSON channel-order map held in
 * preferences; the public one stores the result of AppPreferences.saveChannelOrder in Compose
 * state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal suspend fun saveChannelOrder(context: Context, groupId: String, orderedKeys: List<String>, channelOrder: MutableState<Map<String, List<String>>>) {
	channelOrder.value = AppPreferences.saveChannelOrder(context, groupId, orderedKeys)
}

private suspend fun saveChannelOrder(prefs: MutablePreferences, groupId: String, orderedKeys: List<String>, result: Ref.ObjectRef<Map<String, List<String>>>) {
    val current = AppPreferences.jsonObjectToStringListMap(prefs[AppPreferences.CHANNEL_ORDER].orEmpty()).toMutableMap()
    // distinct keeps the first copy of any repeated key, so [a, b, a] is stored as [a, b]; other
    // groups' entries are left untouched.
    current[groupId] = orderedKeys.distinct()
    prefs[AppPreferences.CHANNEL_ORDER] = AppPreferences.stringListMapToJson(current)
    result.element = current
}
