/*
 * The supplied map replaces the whole stored custom group map, so no previous entries survive.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal class CreateCustomGroupEdit(
    private val current: Map<String, String>
) {
    suspend fun invoke(p: MutablePreferences) {
        p[AppPreferences.CUSTOM_GROUPS] = AppPreferences.stringMapToJson(current)
    }
}
