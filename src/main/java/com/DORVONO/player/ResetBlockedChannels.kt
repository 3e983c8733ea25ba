/*
 * Clears the stored blocked channels and puts the set AppPreferences returns into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun resetBlockedChannels(
    context: Context,
    blockedChannels: MutableState<Set<String>>
) {
    blockedChannels.value = AppPreferences.clearBlockedChannels(context)
}
