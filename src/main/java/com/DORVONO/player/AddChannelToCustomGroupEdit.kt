package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit that stores the given custom group membership map.
 */
internal class AddChannelToCustomGroupEdit(
    private val immutable: Map<String, List<String>>
) {
    /**
     * Replaces the whole stored membership map; entries missing from the snapshot are dropped.
     */
    suspend fun invoke(p: MutablePreferences) {
        p[AppPreferences.CUSTOM_GROUP_MEMBERS] = AppPreferences.stringListMapToJson(immutable)
    }
}
