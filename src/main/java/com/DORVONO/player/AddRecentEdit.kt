package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * DataStore edit transaction for adding a channel to the recents list.
 *
 * Reads the current recents from the mutable preferences, applies [recentOrder]
 * with [channelKey], then writes the updated list back. The final list is stored
 * in the supplied [result] reference.
 */
internal class AddRecentEdit(
    private val result: Ref.ObjectRef<List<String>>,
    private val channelKey: String
) {
    suspend fun invoke(p: MutablePreferences) {
        // An absent key is passed to the parser as an empty string.
        val cur = AppPreferences.jsonArrayToList(p[AppPreferences.RECENTS].orEmpty())
        // The caller reads the computed list through result after the edit finishes.
        result.element = recentOrder(cur, channelKey)
        p[AppPreferences.RECENTS] = AppPreferences.listToJson(result.element)
    }
}
