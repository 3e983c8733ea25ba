package com.DORVONO.player

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Verifies each received purchase proof against the licensing backend on
 * Dispatchers.IO. The server entitlement is stored before the purchase is
 * acknowledged; any failure reports a pending verification instead.
 */
internal class PurchaseVerificationCollector(
    private val context: Context,
    private val licensingDeviceSessionToken: MutableState<String>,
    private val serverEntitlement: MutableState<ServerEntitlementSnapshot>,
    private val licensingStatus: MutableState<String>
) : FlowCollector<GoogleBilling.PurchaseProof> {
    override suspend fun emit(proof: GoogleBilling.PurchaseProof) {
        val token = licensingDeviceSessionToken.value
        val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
        // Both checks run before any network call; each reports a failure and drops the proof.
        if (token.isNullOrBlank()) {
            GoogleBilling.verificationFailed("Link this device to your DORVONO account before purchasing")
            return
        }
        if (baseUrl.isBlank()) {
            GoogleBilling.verificationFailed("DORVONO billing verification server is unavailable")
            return
        }
        try {
            // The claim runs on IO; the state writes below resume on the caller's dispatcher.
            val result = withContext(Dispatchers.IO) {
                claimPurchaseAction(baseUrl, token, proof)
            }
            // Stored before acknowledgement: if storing throws, the purchase stays unacknowledged
            // and is reported as pending.
            serverEntitlement.value = result
            AppPreferences.saveServerEntitlement(context, result)
            GoogleBilling.acknowledgeVerified(proof.purchaseToken, proof.acknowledged)
            licensingStatus.value = "Linked • Google Play purchase verified"
            Log.i(
                "DORVONO_TEST",
                "LICENSING_BACKEND state=google_verified plan=${result.plan.name} billingProvider=${result.billingProvider} revision=${result.entitlementRevision}"
            )
        } catch (error: Exception) {
            // Failures from the claim, saving or acknowledging all end here; only the exception
            // type is logged.
            GoogleBilling.verificationFailed("Google Play purchase received • DORVONO verification pending")
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=google_verify_failed type=${error.javaClass.simpleName}")
        }
    }
}
