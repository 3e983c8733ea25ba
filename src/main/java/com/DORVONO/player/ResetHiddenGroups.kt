/*
 * Clears stored hidden groups and puts the set AppPreferences returns into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun resetHiddenGroups(
    context: Context,
    hiddenGroups: MutableState<Set<String>>
) {
    hiddenGroups.value = AppPreferences.clearHiddenGroups(context)
}
