/*
 * Passes groupId to AppPreferences.toggleHiddenGroup and stores the returned hidden set in Compose
 * state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun toggleHiddenGroup(context: Context, groupId: String, hiddenGroups: MutableState<Set<String>>) {
	hiddenGroups.value = AppPreferences.toggleHiddenGroup(context, groupId)
}
