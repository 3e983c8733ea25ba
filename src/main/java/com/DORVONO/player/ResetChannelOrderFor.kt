/*
 * Replaces the per-group order map in state with the map that AppPreferences.resetChannelOrder
 * returns.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun resetChannelOrderFor(context: Context, groupId: String, state: MutableState<Map<String, List<String>>>) {
    state.value = AppPreferences.resetChannelOrder(context, groupId)
}
