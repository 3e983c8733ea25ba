package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun applyParentalPin(
    context: Context,
    pin: String,
    parentalPinSet: MutableState<Boolean>,
    parentalUnlocked: MutableState<Boolean>
) {
    AppPreferences.setParentalPin(context, pin)
    // A blank PIN means the parental lock was cleared
    parentalPinSet.value = !pin.isBlank()
    // Any PIN change relocks, so an earlier unlock no longer applies.
    parentalUnlocked.value = false
}
