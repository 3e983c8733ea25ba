/*
 * Passes one channel key to AppPreferences.toggleFavorite and stores the returned set of favorite
 * keys in the shared Compose state.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

class ToggleFavoriteCoroutine(
    private val context: Context,
    private val channel: TvChannel,
    private val favoritesState: MutableState<Set<String>>
) {
    suspend operator fun invoke() {
        val updatedFavorites = AppPreferences.toggleFavorite(context, channel.key)
        favoritesState.value = updatedFavorites
    }

}
