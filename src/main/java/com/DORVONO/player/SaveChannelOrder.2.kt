package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private suspend fun saveChannelOrder(prefs: MutablePreferences, groupId: String, orderedKeys: List<String>, result: Ref.ObjectRef<Map<String, List<String>>>) {
    val current = AppPreferences.jsonObjectToStringListMap(prefs[AppPreferences.CHANNEL_ORDER].orEmpty()).toMutableMap()
    // Repeats keep their first position: [a, b, a] is stored as [a, b].
    current[groupId] = orderedKeys.distinct()
    prefs[AppPreferences.CHANNEL_ORDER] = AppPreferences.stringListMapToJson(current)
    // The caller receives the full map just written, not only this group.
    result.element = current
}
