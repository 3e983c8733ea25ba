/*
 * Refreshes the linked device's subscription entitlement from the licensing server and mirrors
 * each step into Compose state. It needs a non-blank session token and server URL, fetches a
 * ServerEntitlementSnapshot on the IO dispatcher, saves it through AppPreferences, then publishes
 * it to serverEntitlement and the status text. On failure the stored entitlement and
 * serverEntitlement stay as they were, and only the status message changes.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshLicensingSubscription(
    context: Context,
    licensingDeviceSessionToken: MutableState<String?>,
    licensingStatus: MutableState<String>,
    licensingAccountLabel: MutableState<String?>,
    serverEntitlement: MutableState<ServerEntitlementSnapshot?>
) {
    // A blank token is treated the same as a missing one, so the device counts as unlinked.
    val token = licensingDeviceSessionToken.value?.takeIf { it.isNotBlank() }
    val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
    if (token == null || baseUrl.isBlank()) {
        licensingStatus.value = "Link this device to refresh your subscription"
        return
    }

    try {
        val suffix = licensingAccountLabel.value?.let { " • $it" } ?: ""
        licensingStatus.value = "Linked$suffix • refreshing subscription"
        val snapshot = withContext(Dispatchers.IO) {
            DvLicensingApi.entitlement(baseUrl, token)
        }
        // The snapshot is saved before it is published, so if saving throws, the state is not
        // updated and the generic handler below sets the status.
        AppPreferences.saveServerEntitlement(context, snapshot)
        serverEntitlement.value = snapshot
        licensingStatus.value =
            "Linked${licensingAccountLabel.value?.let { " • $it" }.orEmpty()} • ${snapshot.plan.name}"
        Log.i(
            "DORVONO_TEST",
            "LICENSING_BACKEND state=entitlement plan=${snapshot.plan.name} source=server_verified activeDevices=${snapshot.activeDevices} maxDevices=${snapshot.maxDevices} billingProvider=${snapshot.billingProvider} revision=${snapshot.entitlementRevision} trigger=manual_refresh"
        )
    } catch (e: LicensingApiException) {
        // This handler sits before the general Exception one, so server-reported errors show their
        // status code.
        licensingStatus.value = "Linked • subscription refresh failed (${e.statusCode})"
    } catch (_: Exception) {
        licensingStatus.value = "Linked • subscription refresh temporarily unavailable"
    }
}
