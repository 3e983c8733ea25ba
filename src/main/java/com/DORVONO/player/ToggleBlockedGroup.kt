/*
 * Passes groupId to AppPreferences.toggleBlockedGroup and stores the returned blocked set in
 * Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun toggleBlockedGroup(context: Context, groupId: String, blockedGroups: MutableState<Set<String>>) {
	blockedGroups.value = AppPreferences.toggleBlockedGroup(context, groupId)
}
