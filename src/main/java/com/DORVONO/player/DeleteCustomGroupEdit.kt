package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit that writes the group and member snapshots in one transaction.
 */
internal class DeleteCustomGroupEdit(
    private val groups: Map<String, String>,
    private val members: Map<String, List<String>>
) {
    suspend fun invoke(p: MutablePreferences) {
        p[AppPreferences.CUSTOM_GROUPS] = AppPreferences.stringMapToJson(groups)
        // Members are written as given; entries for deleted groups persist unless omitted here.
        p[AppPreferences.CUSTOM_GROUP_MEMBERS] = AppPreferences.stringListMapToJson(members)
    }
}
