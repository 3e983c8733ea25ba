/*
 * Unlinks this device from licensing. If a session token exists, the server is first asked to
 * release it on the IO dispatcher. Local session data and all related Compose state are cleared
 * only after that call succeeds or when no token exists. A missing server URL or a failed call
 * returns early and leaves the device linked locally.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlinkLicensing(
    context: Context,
    licensingDeviceSessionToken: MutableState<String?>,
    licensingStatus: MutableState<String>,
    licensingAccountLabel: MutableState<String?>,
    serverEntitlement: MutableState<ServerEntitlementSnapshot?>,
    licensingPairingSession: MutableState<DevicePairingSession?>,
    deviceActivation: MutableState<DeviceActivationIdentity?>
) {
    val token = licensingDeviceSessionToken.value
    val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
    // Only a linked device needs the server to release its session; otherwise clear locally.
    if (!token.isNullOrBlank()) {
        // Without a server URL the session cannot be released, so local state is kept rather than
        // cleared on its own.
        if (baseUrl.isBlank()) {
            licensingStatus.value = "Linked • licensing server unavailable; unlink not completed"
            return
        }
        try {
            withContext(Dispatchers.IO) {
                DvLicensingApi.unlink(baseUrl, token)
            }
        } catch (_: Exception) {
            licensingStatus.value = "Linked • unlink failed; try again while the server is available"
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=unlink_failed localSessionCleared=false")
            return
        }
    }
    // From here on, every licensing field is reset together so the UI never shows a partial link.
    AppPreferences.clearLicensingDeviceSession(context)
    licensingDeviceSessionToken.value = null
    licensingAccountLabel.value = null
    serverEntitlement.value = null
    licensingPairingSession.value = null
    // The value returned by refreshDeviceActivationCode replaces the old identity, ready for a new
    // pairing.
    deviceActivation.value = AppPreferences.refreshDeviceActivationCode(context)
    licensingStatus.value = "Not linked • new pairing code ready"
    Log.i("DORVONO_TEST", "LICENSING_BACKEND state=unlinked localSessionCleared=true")
}
