/*
 * Sends the channel key to AppPreferences.assignEpg and stores the map it returns in state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun assignEpgState(
    context: Context,
    channel: TvChannel,
    source: TvChannel?,
    state: MutableState<Map<String, String>>
) {
    // A null source sends a null key.
    state.value = AppPreferences.assignEpg(context, channel.key, source?.key)
}
