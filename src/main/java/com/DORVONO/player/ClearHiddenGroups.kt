/*
 * Calls AppPreferences.clearHiddenGroups and stores the returned set in the Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearHiddenGroups(context: Context, hiddenGroups: MutableState<Set<String>>) {
	hiddenGroups.value = AppPreferences.clearHiddenGroups(context)
}
