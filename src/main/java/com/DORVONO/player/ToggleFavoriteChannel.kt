/*
 * Flips a channel's favourite status by its key and publishes the set AppPreferences returns to
 * Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun toggleFavoriteChannel(
    context: Context,
    channel: TvChannel,
    favorites: MutableState<Set<String>>
) {
    val updated = AppPreferences.toggleFavorite(context, channel.key)
    favorites.value = updated
}
