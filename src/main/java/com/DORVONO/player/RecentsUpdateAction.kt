/*
 * Saves a channel as recently watched, then refreshes the Compose states for recent keys and names
 * from the stored preferences.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun recentsUpdateAction(
    context: Context,
    channel: TvChannel,
    recents: MutableState<List<String>>,
    recentNames: MutableState<Map<String, String>>
) {
    recents.value = AppPreferences.addRecent(context, channel.key)
    AppPreferences.saveRecentNames(context, listOf(channel))
    // Names are read back after the save above, so this state matches what preferences now hold.
    recentNames.value = AppPreferences.loadRecentNames(context)
}
