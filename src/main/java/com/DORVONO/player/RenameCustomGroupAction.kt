/*
 * Renames a custom group by id through AppPreferences and replaces the Compose group map with the
 * one it returns.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class RenameCustomGroupAction(
    private val context: Context,
    private val groupId: String,
    private val name: String,
    private val customGroups: MutableState<Map<String, String>>
) {
    suspend operator fun invoke() {
        customGroups.value = AppPreferences.renameCustomGroup(context, groupId, name)
    }
}

suspend fun renameCustomGroupAction(
    context: Context,
    groupId: String,
    name: String,
    customGroups: MutableState<Map<String, String>>
) {
    // If the suspend call throws, the assignment never runs and customGroups keeps its old value.
    customGroups.value = AppPreferences.renameCustomGroup(context, groupId, name)
}
