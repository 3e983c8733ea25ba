/*
 * Saves the updated player settings through AppPreferences without touching Compose state.
 */
package com.DORVONO.player

import android.content.Context

suspend fun applyPlayerSettings(
    context: Context,
    updated: PlayerSettings
) {
    AppPreferences.savePlayerSettings(context, updated)
}
