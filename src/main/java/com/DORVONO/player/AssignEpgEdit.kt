/*
 * Overwrites the stored EPG assignments with the supplied map, serialized by
 * AppPreferences.stringMapToJson, without merging old entries.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal class AssignEpgEdit(
    private val current: Map<String, String>
) {
    suspend fun invoke(p: MutablePreferences) {
        p[AppPreferences.EPG_ASSIGNMENTS] = AppPreferences.stringMapToJson(current)
    }
}
