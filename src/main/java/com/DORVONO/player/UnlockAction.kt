/*
 * Checks the parental PIN; only on a match does it mark parental controls unlocked and go home. A
 * wrong PIN changes no state.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun unlockAction(context: Context, pin: String, parentalUnlocked: MutableState<Boolean>, liveViewingChannel: MutableState<TvChannel?>, screen: MutableState<AppScreen>) { if (AppPreferences.verifyParentalPin(context, pin)) { parentalUnlocked.value = true; goHome(context, liveViewingChannel, screen) } }
