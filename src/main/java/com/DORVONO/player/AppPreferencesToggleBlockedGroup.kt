/*
 * Overwrites the stored blocked groups with the given set as a JSON list, replacing it.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.toggleBlockedGroup(current: Set<String>) {
    set(AppPreferences.BLOCKED_GROUPS, AppPreferences.listToJson(current.toList()))
}
