/*
 * Stores or clears the last channel key in a preferences edit.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeLastChannel(prefs: MutablePreferences, channelKey: String?) {
    // A null, empty or whitespace-only key deletes the entry instead of storing a blank value.
    if (channelKey.isNullOrBlank()) prefs.remove(AppPreferences.LAST_CHANNEL)
    else prefs[AppPreferences.LAST_CHANNEL] = channelKey
}
