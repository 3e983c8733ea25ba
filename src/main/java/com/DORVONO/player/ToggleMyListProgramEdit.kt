/*
 * A DataStore preferences edit that stores an already sorted My List as JSON.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private class ToggleMyListProgramEdit(
    private val sorted: List<MyListProgram>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
            // Replaces the whole stored value; nothing is merged with previous entries.
            preferences[AppPreferences.MY_LIST_PROGRAMS] = AppPreferences.myListProgramsToJson(sorted)
    }
}
