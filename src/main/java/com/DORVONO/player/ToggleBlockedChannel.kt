/*
 * Flips a channel's blocked flag in preferences by its key and stores the resulting set in the
 * Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun toggleBlockedChannel(
    context: Context,
    channel: TvChannel,
    blockedChannels: MutableState<Set<String>>
) {
    val updated = AppPreferences.toggleBlockedChannel(context, channel.key)
    blockedChannels.value = updated
}
