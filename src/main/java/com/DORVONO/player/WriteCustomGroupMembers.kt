/*
 * Serializes the group-to-members map to JSON and stores it under the custom group members key,
 * replacing the prior value.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeCustomGroupMembers(prefs: MutablePreferences, immutable: Map<String, List<String>>) {
    prefs[AppPreferences.CUSTOM_GROUP_MEMBERS] = AppPreferences.stringListMapToJson(immutable)
}
