/*
 * Drops any current pairing session, shows a relinking status, then stores a refreshed activation
 * identity in Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun refreshDeviceActivation(
    context: Context,
    licensingPairingSession: MutableState<DevicePairingSession?>,
    licensingStatus: MutableState<String>,
    deviceActivation: MutableState<DeviceActivationIdentity?>
) {
    // Cleared first so the old pairing session does not sit beside the new code.
    licensingPairingSession.value = null
    licensingStatus.value = "Not linked • creating new pairing code"
    deviceActivation.value = AppPreferences.refreshDeviceActivationCode(context)
}
