/*
 * Stores an encoded empty list under the hidden-channel key instead of deleting that key.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearHiddenChannelsEdit {
    suspend fun invoke(p: MutablePreferences) {
        p[AppPreferences.HIDDEN_CHANNELS] = AppPreferences.listToJson(emptyList<String>())
    }
}
