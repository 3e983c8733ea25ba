/*
 * Toggles a group's blocked status through AppPreferences and puts the returned set into the
 * Compose state when invoked.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class ToggleBlockedGroupAction(
    private val context: Context,
    private val groupId: String,
    private val blockedGroups: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        blockedGroups.value = AppPreferences.toggleBlockedGroup(context, groupId)
    }
}
