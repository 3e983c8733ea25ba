/*
 * Toggles a group's hidden status through AppPreferences and assigns the returned set to the
 * Compose state when invoked.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class ToggleHiddenGroupAction(
    private val context: Context,
    private val groupId: String,
    private val hiddenGroups: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        hiddenGroups.value = AppPreferences.toggleHiddenGroup(context, groupId)
    }
}
