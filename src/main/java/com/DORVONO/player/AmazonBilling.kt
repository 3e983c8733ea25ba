/*
 * Wraps Amazon's in-app purchasing service in one process-wide object that publishes billing
 * status and purchase receipts as flows. initialize must run first, because until then refresh,
 * restore and the purchase calls do nothing. Requests go out through PurchasingService, and their
 * answers arrive later at the listener. The listener rewrites the shared BillingState and turns
 * matching receipts into PurchaseProof events. Whoever collects proofs verifies each one and
 * reports back through acknowledgeVerified or verificationFailed, which also sets the final status
 * text.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object AmazonBilling {
    const val PARENT_SKU = "dorvono.premium"
    const val MONTHLY_SKU = "dorvono.premium.monthly"
    const val ANNUAL_SKU = "dorvono.premium.annual"
    const val YEARLY_SKU_COMPAT = "dorvono.premium.yearly"
    const val DEVICE_PACK_PARENT_SKU = "dorvono.devicepack"
    const val DEVICE_PACK_MONTHLY_SKU = "dorvono.devicepack.monthly"
    /**
     * Holds every SKU sent in the product lookup, and it also serves as the allow-list that
     * emitProof checks term SKUs against.
     */
    private val queriedSkus = setOf(PARENT_SKU, MONTHLY_SKU, ANNUAL_SKU, YEARLY_SKU_COMPAT, DEVICE_PACK_PARENT_SKU, DEVICE_PACK_MONTHLY_SKU)

    /**
     * A snapshot of billing readiness and catalog prices; the price and SKU fields stay null until
     * a successful product lookup fills them.
     */
    data class BillingState(
        val initialized: Boolean = false,
        val available: Boolean = false,
        val status: String = "Amazon billing not initialized",
        val monthlyPrice: String? = null,
        val annualPrice: String? = null,
        val monthlySku: String? = null,
        val annualSku: String? = null,
        val devicePackPrice: String? = null,
        val devicePackSku: String? = null
    )

    /**
     * One receipt to be checked: canceled carries the receipt's cancel flag, so a collector can
     * tell a revoked subscription from an active one.
     */
    data class PurchaseProof(
        val amazonUserId: String,
        val receiptId: String,
        val sku: String,
        val canceled: Boolean
    )

    /**
     * Every update copies the current value and changes only some fields, so fields not named in a
     * given response keep what earlier responses set.
     */
    private val _state = MutableStateFlow(BillingState())
    val state: StateFlow<BillingState> = _state.asStateFlow()

    /**
     * Replay is zero, so proofs emitted while nothing collects are not kept; with a collector
     * attached, up to 16 can wait before tryEmit starts dropping them.
     */
    private val _proofs = MutableSharedFlow<PurchaseProof>(extraBufferCapacity = 16)
    val proofs: SharedFlow<PurchaseProof> = _proofs.asSharedFlow()

    @Volatile private var registered = false

    private val listener = object : PurchasingListener {
        override fun onUserDataResponse(response: UserDataResponse) {
            if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                _state.value = _state.value.copy(available = true, status = "Amazon account ready")
                Log.i("DORVONO_TEST", "AMAZON_IAP user=ready marketplace=${response.userData.marketplace}")
            } else {
                _state.value = _state.value.copy(available = false, status = "Amazon billing unavailable (${response.requestStatus})")
                Log.i("DORVONO_TEST", "AMAZON_IAP user=${response.requestStatus}")
            }
        }

        override fun onProductDataResponse(response: ProductDataResponse) {
            // A failed lookup changes only the status text, so prices and SKUs from an earlier
            // successful lookup remain usable.
            if (response.requestStatus != ProductDataResponse.RequestStatus.SUCCESSFUL) {
                _state.value = _state.value.copy(status = "Amazon plan lookup failed (${response.requestStatus})")
                Log.i("DORVONO_TEST", "AMAZON_IAP products=${response.requestStatus}")
                return
            }
            val monthly = response.productData[MONTHLY_SKU]
            // Older catalogs may still use the "yearly" SKU for the annual plan.
            val annual = response.productData[ANNUAL_SKU] ?: response.productData[YEARLY_SKU_COMPAT]
            val devicePack = response.productData[DEVICE_PACK_MONTHLY_SKU]
            // Availability needs just one of the three plans; for example, if only the device pack
            // is in the catalog, available is true and the two premium prices stay null.
            _state.value = _state.value.copy(
                available = monthly != null || annual != null || devicePack != null,
                status = if (monthly != null || annual != null || devicePack != null) "Amazon products ready" else "Amazon test products unavailable",
                monthlyPrice = monthly?.price,
                annualPrice = annual?.price,
                monthlySku = monthly?.sku,
                annualSku = annual?.sku,
                devicePackPrice = devicePack?.price,
                devicePackSku = devicePack?.sku
            )
            Log.i("DORVONO_TEST", "AMAZON_IAP products=SUCCESS monthly=${monthly?.sku ?: "missing"} annual=${annual?.sku ?: "missing"} devicePack=${devicePack?.sku ?: "missing"} unavailable=${response.unavailableSkus.joinToString(",")}")
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    val userId = response.userData.userId
                    // The proof is checked by the collector, which then calls acknowledgeVerified
                    // or verificationFailed; the status is set first, so the collector's answer replaces it.
                    _state.value = _state.value.copy(status = "Amazon purchase received • verifying with DORVONO")
                    emitProof(userId, response.receipt)
                }
                // Asks for the full receipt history so the existing purchase comes back through
                // onPurchaseUpdatesResponse and is emitted as a proof there.
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    _state.value = _state.value.copy(status = "Amazon purchase already exists • restoring")
                    PurchasingService.getPurchaseUpdates(true)
                }
                PurchaseResponse.RequestStatus.PENDING -> {
                    _state.value = _state.value.copy(status = "Amazon purchase pending approval")
                }
                else -> {
                    _state.value = _state.value.copy(status = "Amazon purchase not completed (${response.requestStatus})")
                }
            }
            Log.i("DORVONO_TEST", "AMAZON_IAP purchase=${response.requestStatus}")
        }

        // Each receipt in the page is emitted as a proof, and hasMore triggers a follow-up
        // request, so a long history arrives over several callbacks.
        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                val userId = response.userData.userId
                response.receipts.forEach { emitProof(userId, it) }
                if (response.hasMore()) PurchasingService.getPurchaseUpdates(false)
                _state.value = _state.value.copy(status = "Amazon purchases synchronized")
                Log.i("DORVONO_TEST", "AMAZON_IAP sync=SUCCESS receipts=${response.receipts.size} more=${response.hasMore()}")
            } else {
                _state.value = _state.value.copy(status = "Amazon purchase sync failed (${response.requestStatus})")
                Log.i("DORVONO_TEST", "AMAZON_IAP sync=${response.requestStatus}")
            }
        }
    }

    @Synchronized
    fun initialize(context: Context) {
        if (registered) return
        // The application context is passed so this long-lived object does not keep an Activity
        // alive.
        PurchasingService.registerListener(context.applicationContext, listener)
        // This is what lets the PENDING branch of onPurchaseResponse be reached.
        PurchasingService.enablePendingPurchases()
        registered = true
        _state.value = _state.value.copy(initialized = true, status = "Amazon billing initializing")
        Log.i("DORVONO_TEST", "AMAZON_IAP initialized=true sdk=3.0.9")
    }

    /**
     * Each request is wrapped on its own, so one that throws does not stop the others; the results
     * come back only through the listener.
     */
    fun refresh() {
        if (!registered) return
        runCatching { PurchasingService.getUserData() }
        runCatching { PurchasingService.getProductData(queriedSkus) }
        runCatching { PurchasingService.getPurchaseUpdates(false) }
    }

    fun restore() {
        if (!registered) return
        _state.value = _state.value.copy(status = "Restoring Amazon purchases…")
        // Passing true requests receipts from the start of the history rather than only those
        // since the last sync.
        runCatching { PurchasingService.getPurchaseUpdates(true) }
    }

    /**
     * Prefers the SKU the catalog reported and falls back to the constant before product data
     * arrives; for annual, this lets a catalog answer under the yearly SKU be bought under that
     * SKU.
     */
    fun purchaseMonthly(): Boolean = purchaseSku(_state.value.monthlySku ?: MONTHLY_SKU)

    fun purchaseAnnual(): Boolean = purchaseSku(_state.value.annualSku ?: ANNUAL_SKU)

    fun purchaseDevicePack(): Boolean = purchaseSku(_state.value.devicePackSku ?: DEVICE_PACK_MONTHLY_SKU)

    private fun purchaseSku(sku: String): Boolean {
        if (!registered) return false
        // The status changes only if purchase returns without throwing; a thrown error is logged
        // by class name and reported as false.
        return runCatching {
            PurchasingService.purchase(sku)
            _state.value = _state.value.copy(status = "Opening Amazon purchase…")
            Log.i("DORVONO_TEST", "AMAZON_IAP action=purchase sku=$sku")
            true
        }.getOrElse { error ->
            _state.value = _state.value.copy(status = "Amazon purchase could not start")
            Log.i("DORVONO_TEST", "AMAZON_IAP action=purchase_failed type=${error.javaClass.simpleName}")
            false
        }
    }

    // Prefers the subscription term SKU over the parent SKU; only DORVONO products are queued.
    private fun emitProof(userId: String, receipt: Receipt?) {
        receipt ?: return
        // A blank term SKU counts as absent, so the parent SKU is used instead.
        val term = receipt.termSku?.takeIf { it.isNotBlank() }
        val dorvonoProductId = term ?: receipt.sku
        // A receipt passes if its parent is a DORVONO parent SKU or its chosen id is a queried
        // SKU. For example, parent dorvono.premium with term dorvono.premium.annual is queued as
        // annual, while an unrelated parent with no term is dropped.
        if (receipt.sku != PARENT_SKU && receipt.sku != DEVICE_PACK_PARENT_SKU && dorvonoProductId !in queriedSkus) return
        _proofs.tryEmit(PurchaseProof(userId, receipt.receiptId, dorvonoProductId, receipt.isCanceled))
        Log.i("DORVONO_TEST", "AMAZON_IAP proof=queued parent=${receipt.sku} term=${term ?: "none"} canceled=${receipt.isCanceled}")
    }

    /**
     * The status is set even if notifyFulfillment throws, because that failure is swallowed by
     * runCatching.
     */
    fun acknowledgeVerified(receiptId: String) {
        runCatching { PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED) }
        _state.value = _state.value.copy(status = "Amazon purchase verified by DORVONO")
        Log.i("DORVONO_TEST", "AMAZON_IAP fulfillment=FULFILLED")
    }

    /**
     * The caller's message replaces the verifying status that onPurchaseResponse set.
     */
    fun verificationFailed(message: String) {
        _state.value = _state.value.copy(status = message)
    }
}
