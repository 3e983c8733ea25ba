/*
 * Passes the ordered ids to AppPreferences.saveCategoryOrder and puts its returned list, not
 * orderedIds itself, into state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun saveCategoryOrderState(context: Context, orderedIds: List<String>, state: MutableState<List<String>>) {
    state.value = AppPreferences.saveCategoryOrder(context, orderedIds)
}
