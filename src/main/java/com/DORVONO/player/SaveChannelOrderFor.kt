/*
 * Passes the group id and ordered keys to AppPreferences.saveChannelOrder, then replaces state
 * with the whole map it returns.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun saveChannelOrderFor(context: Context, groupId: String, orderedKeys: List<String>, state: MutableState<Map<String, List<String>>>) {
    state.value = AppPreferences.saveChannelOrder(context, groupId, orderedKeys)
}
