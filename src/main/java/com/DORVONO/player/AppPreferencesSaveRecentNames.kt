/*
 * Merges channel display names into a JSON map keyed by channel key, then prunes every entry whose
 * key is absent from the stored recents list.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun MutablePreferences.saveRecentNames(channels: List<TvChannel>) {
        val currentNamesRaw = get(AppPreferences.RECENT_NAMES).orEmpty()
        // An empty or unparseable stored map starts over as an empty object.
        val namesJson = runCatching { JSONObject(currentNamesRaw) }.getOrDefault(JSONObject())
        // A later channel with the same key overwrites the earlier name.
        channels.forEach { channel ->
            namesJson.put(channel.key, channel.name)
    }
        // Drop names whose keys are no longer in the recents list.
        val validRecentKeys = AppPreferences.jsonArrayToList(get(AppPreferences.RECENTS).orEmpty()).toSet()
        // Keys are copied into a list before removal so the object is not changed while its keys
        // are iterated; a just-added channel that is not in recents is pruned too.
        val obsoleteKeys = namesJson.keys().asSequence().filter { it !in validRecentKeys }.toList()
        obsoleteKeys.forEach { namesJson.remove(it) }
        set(AppPreferences.RECENT_NAMES, namesJson.toString())
}
