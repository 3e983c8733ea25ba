/*
 * Overwrites the stored blocked channels with the given set as a JSON list; nothing is toggled
 * here.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.toggleBlockedChannel(current: Set<String>) {
        set(AppPreferences.BLOCKED_CHANNELS, AppPreferences.listToJson(current.toList()))
}
