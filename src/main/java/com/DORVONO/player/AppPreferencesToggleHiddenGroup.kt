/*
 * Overwrites the stored hidden groups with the given set as a JSON list, replacing it.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.toggleHiddenGroup(current: Set<String>) {
    set(AppPreferences.HIDDEN_GROUPS, AppPreferences.listToJson(current.toList()))
}
