/*
 * Saves the custom groups string map as JSON, replacing whatever the preferences held before.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeCustomGroups(prefs: MutablePreferences, current: Map<String, String>) {
    prefs[AppPreferences.CUSTOM_GROUPS] = AppPreferences.stringMapToJson(current)
}
