/*
 * Deletes a custom group through AppPreferences and applies the returned pair to two Compose
 * states, the group map from first and the member lists from second, in the class and the
 * top-level function alike.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class DeleteCustomGroupAction(
    private val context: Context,
    private val groupId: String,
    private val customGroups: MutableState<Map<String, String>>,
    private val customGroupMembers: MutableState<Map<String, List<String>>>
) {
    suspend operator fun invoke() {
        val result = AppPreferences.deleteCustomGroup(context, groupId)
        customGroups.value = result.first
        customGroupMembers.value = result.second
    }
}

suspend fun deleteCustomGroupAction(
    context: Context,
    groupId: String,
    customGroups: MutableState<Map<String, String>>,
    customGroupMembers: MutableState<Map<String, List<String>>>
) {
    // Both states come from this one result, so they reflect the same delete.
    val result = AppPreferences.deleteCustomGroup(context, groupId)
    customGroups.value = result.first
    customGroupMembers.value = result.second
}
