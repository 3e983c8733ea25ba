/*
 * Updates one media key's resume position inside a JSON object kept as a single preference string,
 * then writes the whole object back.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal fun MutablePreferences.savePlaybackResumePosition(
    nearStart: Boolean,
    nearEnd: Boolean,
    mediaKey: String,
    safePosition: Long,
) {
        val currentRaw = get(AppPreferences.PLAYBACK_RESUME_POSITIONS).orEmpty()
        // A blank or unparseable stored value falls back to an empty object instead of failing the
        // edit.
        val protectedRaw = runCatching { JSONObject(currentRaw.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        when {
            // Positions near the start or end are removed, so no resume point remains for that
            // key.
            nearStart || nearEnd -> protectedRaw.remove(mediaKey)
            else -> protectedRaw.put(mediaKey, safePosition)
    }
    set(AppPreferences.PLAYBACK_RESUME_POSITIONS, protectedRaw.toString())
}
