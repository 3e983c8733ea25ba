/*
 * Two flow collectors turn billing purchase proofs, one from Amazon and one from Google Play, into
 * server entitlements. For each emitted proof, the linked device session token and the runtime
 * licensing base URL are checked first. If either is blank, the billing object is told
 * verification failed and nothing is sent. Otherwise the proof is claimed on Dispatchers.IO, and
 * the returned snapshot goes into Compose state and preferences before the store is acknowledged
 * and the status text is set. Any exception in that sequence is caught and reported as a pending
 * verification.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects Amazon purchase proofs. The three MutableState fields are shared with the caller: it
 * supplies the session token, and it watches the entitlement and the status text.
 */
internal class PurchaseVerificationCollector(
    private val context: Context,
    private val licensingDeviceSessionTokenState: MutableState<String?>,
    private val serverEntitlementState: MutableState<ServerEntitlementSnapshot?>,
    private val licensingStatusState: MutableState<String>
) : FlowCollector<AmazonBilling.PurchaseProof> {

    override suspend fun emit(value: AmazonBilling.PurchaseProof) {
        // Both prerequisites are read again for each proof, so a token that is linked after
        // collection has started is still used.
        val deviceSessionToken = licensingDeviceSessionTokenState.value
        val licensingBaseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
        if (deviceSessionToken.isNullOrBlank()) {
            AmazonBilling.verificationFailed("Link this TV to your DORVONO account before purchasing")
            return
        }
        if (licensingBaseUrl.isBlank()) {
            AmazonBilling.verificationFailed("DORVONO billing verification server is unavailable")
            return
        }
        try {
            // Only the network claim runs on the IO dispatcher. The state writes that follow
            // resume in the caller's context.
            val response = withContext(Dispatchers.IO) {
                DvLicensingApi.claimAmazonPurchase(
                    licensingBaseUrl,
                    deviceSessionToken,
                    value
                )
            }
            // State and preferences are updated before the store is acknowledged. If saving
            // throws, the acknowledgement is skipped and the catch block reports the verification
            // as pending.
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
            // Only the exception's class name is logged, not its message.
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=amazon_verify_failed type=${error.javaClass.simpleName}")
        }
    }
}

/**
 * Verifies each received purchase proof against the licensing backend on
 * Dispatchers.IO. The server entitlement is stored before the purchase is
 * acknowledged; any failure reports a pending verification instead.
 */
internal class GooglePurchaseVerificationCollector(
    private val context: Context,
    private val licensingDeviceSessionToken: MutableState<String?>,
    private val serverEntitlement: MutableState<ServerEntitlementSnapshot?>,
    private val licensingStatus: MutableState<String>
) : FlowCollector<GoogleBilling.PurchaseProof> {
    override suspend fun emit(proof: GoogleBilling.PurchaseProof) {
        val token = licensingDeviceSessionToken.value
        val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
        if (token.isNullOrBlank()) {
            GoogleBilling.verificationFailed("Link this device to your DORVONO account before purchasing")
            return
        }
        if (baseUrl.isBlank()) {
            GoogleBilling.verificationFailed("DORVONO billing verification server is unavailable")
            return
        }
        try {
            val result = withContext(Dispatchers.IO) {
                claimPurchaseAction(baseUrl, token, proof)
            }
            serverEntitlement.value = result
            AppPreferences.saveServerEntitlement(context, result)
            // Unlike the Amazon path, no proof skips acknowledgement here. The proof's own
            // acknowledged flag is passed through to GoogleBilling.
            GoogleBilling.acknowledgeVerified(proof.purchaseToken, proof.acknowledged)
            licensingStatus.value = "Linked • Google Play purchase verified"
            Log.i(
                "DORVONO_TEST",
                "LICENSING_BACKEND state=google_verified plan=${result.plan.name} billingProvider=${result.billingProvider} revision=${result.entitlementRevision}"
            )
        } catch (error: Exception) {
            GoogleBilling.verificationFailed("Google Play purchase received • DORVONO verification pending")
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=google_verify_failed type=${error.javaClass.simpleName}")
        }
    }
}
