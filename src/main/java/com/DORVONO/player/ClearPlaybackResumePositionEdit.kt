/*
 * Drops one media key's saved resume position from the stored JSON object, writing the object back
 * even when that key was absent.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal class ClearPlaybackResumePositionEdit(
    private val mediaKey: String
) {
    suspend fun invoke(p: MutablePreferences) {
        // Unparseable stored data is replaced by an empty object
        val obj = runCatching {
            // A missing or blank value is parsed as an empty object.
            JSONObject(p[AppPreferences.PLAYBACK_RESUME_POSITIONS].orEmpty().ifBlank { "{}" })
        }.getOrElse { JSONObject() }
        obj.remove(mediaKey)
        p[AppPreferences.PLAYBACK_RESUME_POSITIONS] = obj.toString()
    }
}
