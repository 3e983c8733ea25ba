/*
 * Follows the same toggle pattern for favorites: the set AppPreferences returns replaces the state
 * value wholesale.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun toggleFavoriteAction(
    context: Context,
    channel: TvChannel,
    favorites: MutableState<Set<String>>
) {
    favorites.value = AppPreferences.toggleFavorite(context, channel.key)
}
