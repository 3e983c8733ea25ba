package com.DORVONO.player

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Claims each emitted Amazon purchase proof with the licensing server; every early exit reports
 * back through AmazonBilling.verificationFailed.
 */
internal class PurchaseVerificationCollector(
    private val context: Context,
    private val licensingDeviceSessionTokenState: MutableState<String?>,
    private val serverEntitlementState: MutableState<ServerEntitlementSnapshot?>,
    private val licensingStatusState: MutableState<String>
) : FlowCollector<AmazonBilling.PurchaseProof> {

    override suspend fun emit(value: AmazonBilling.PurchaseProof) {
        val deviceSessionToken = licensingDeviceSessionTokenState.value
        val licensingBaseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
        // The token is checked before the URL, so an unlinked TV gets the link message even when
        // no server URL is configured.
        if (deviceSessionToken.isNullOrBlank()) {
            AmazonBilling.verificationFailed("Link this TV to your DORVONO account before purchasing")
            return
        }
        if (licensingBaseUrl.isBlank()) {
            AmazonBilling.verificationFailed("DORVONO billing verification server is unavailable")
            return
        }
        try {
            // The network claim runs on the IO dispatcher.
            val response = withContext(Dispatchers.IO) {
                DvLicensingApi.claimAmazonPurchase(
                    licensingBaseUrl,
                    deviceSessionToken,
                    value
                )
            }
            // Entitlement is stored before acknowledging, so an exception from acknowledgement
            // still lands in the failure branch.
            serverEntitlementState.value = response
            AppPreferences.saveServerEntitlement(context, response)
            // Canceled purchases only synchronize status; they are not acknowledged.
            if (!value.canceled) AmazonBilling.acknowledgeVerified(value.receiptId)
            licensingStatusState.value =
                if (value.canceled) "Linked • Amazon subscription status synchronized" else "Linked • Amazon purchase verified"
            Log.i(
                "DORVONO_TEST",
                "LICENSING_BACKEND state=amazon_verified plan=${response.plan.name} billingProvider=${response.billingProvider} revision=${response.entitlementRevision}"
            )
        } catch (error: Exception) {
            AmazonBilling.verificationFailed("Amazon purchase received • DORVONO verification pending")
            // Only the exception type is logged, never its message.
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=amazon_verify_failed type=${error.javaClass.simpleName}")
        }
    }
}
