/*
 * Clears hidden groups through AppPreferences, then replaces the Compose state with the set it
 * returns, when invoked.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class ClearHiddenGroupsAction(
    private val context: Context,
    private val hiddenGroups: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        hiddenGroups.value = AppPreferences.clearHiddenGroups(context)
    }
}
