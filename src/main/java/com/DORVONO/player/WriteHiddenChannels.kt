/*
 * Saves hidden channel keys as a JSON list, in the set's iteration order.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeHiddenChannels(prefs: MutablePreferences, current: Set<String>) {
    prefs[AppPreferences.HIDDEN_CHANNELS] = AppPreferences.listToJson(current.toList())
}
