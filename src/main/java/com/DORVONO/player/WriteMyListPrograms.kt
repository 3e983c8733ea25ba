/*
 * Serializes the given MyListProgram list to JSON and stores it under the my-list key, replacing
 * earlier entries.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeMyListPrograms(prefs: MutablePreferences, current: List<MyListProgram>) {
    prefs[AppPreferences.MY_LIST_PROGRAMS] = AppPreferences.myListProgramsToJson(current)
}
