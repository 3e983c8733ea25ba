/*
 * Clears the stored blocked groups and puts the set AppPreferences returns into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun resetBlockedGroups(
    context: Context,
    blockedGroups: MutableState<Set<String>>
) {
    blockedGroups.value = AppPreferences.clearBlockedGroups(context)
}
