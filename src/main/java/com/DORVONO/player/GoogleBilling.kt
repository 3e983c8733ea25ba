/*
 * Wraps one Google Play Billing client for subscriptions and publishes its condition as an
 * immutable BillingState in a StateFlow, plus a SharedFlow of PurchaseProof records for purchased
 * plans. initialize builds the client once and starts a connection. A successful setup runs a
 * product-details query, which caches the offer chosen for each plan, and an owned-purchases
 * query, which emits proofs and sets the ownership flags. The purchase methods launch a Play flow
 * from a cached selection, but only after setBillingAccountId has supplied a non-blank id. Once a
 * proof has been checked elsewhere, acknowledgeVerified confirms it with Play, and shutdown drops
 * the client, the account id and the published state.
 */
package com.DORVONO.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object GoogleBilling {
    const val PREMIUM_PRODUCT_ID = "dorvono.premium"
    const val DEVICE_PACK_PRODUCT_ID = "dorvono.devicepack"
    /**
     * The monthly base plan id is the same string for both products, so every match in
     * queryProducts also compares the product id to keep the two monthly plans apart.
     */
    const val MONTHLY_BASE_PLAN_ID = "monthly"
    const val ANNUAL_BASE_PLAN_ID = "yearly"
    const val DEVICE_PACK_MONTHLY_BASE_PLAN_ID = "monthly"

    /**
     * Pairs fetched product details with the single subscription offer picked for one plan; launch
     * hands both the details and this offer's token to the billing flow.
     */
    private data class PlanSelection(
        val productDetails: ProductDetails,
        val offer: ProductDetails.SubscriptionOfferDetails
    )

    /**
     * Every update copies the current value and names only the changed fields, so any field not
     * named keeps its earlier value; the defaults describe the state before initialize and are
     * restored by shutdown.
     */
    data class BillingState(
        val initialized: Boolean = false,
        val connected: Boolean = false,
        val available: Boolean = false,
        val status: String = "Google Play billing not initialized",
        val diagnostic: String? = null,
        val monthlyAvailable: Boolean = false,
        val annualAvailable: Boolean = false,
        val devicePackAvailable: Boolean = false,
        val monthlyPrice: String? = null,
        val annualPrice: String? = null,
        val devicePackPrice: String? = null,
        val premiumOwned: Boolean = false,
        val devicePackOwned: Boolean = false
    )

    /**
     * One record is made per known product id inside a purchased Purchase, so a purchase listing
     * both products yields two proofs carrying the same token.
     */
    data class PurchaseProof(
        val productId: String,
        val purchaseToken: String,
        val orderId: String?,
        val acknowledged: Boolean,
        val packageName: String
    )

    private val _state = MutableStateFlow(BillingState())
    val state: StateFlow<BillingState> = _state.asStateFlow()

    /**
     * With no replay, proofs emitted while nothing collects are lost, and with collectors present
     * tryEmit fails once 16 values wait unconsumed; such purchases are emitted again on a later
     * sync if Play still returns them.
     */
    private val _proofs = MutableSharedFlow<PurchaseProof>(extraBufferCapacity = 16)
    val proofs: SharedFlow<PurchaseProof> = _proofs.asSharedFlow()

    @Volatile private var client: BillingClient? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var connecting = false
    @Volatile private var billingAccountId: String? = null
    /**
     * Written by the product query callback and read by the purchase methods; each stays null
     * until a successful query finds its plan.
     */
    private var monthlySelection: PlanSelection? = null
    private var annualSelection: PlanSelection? = null
    private var devicePackSelection: PlanSelection? = null

    /**
     * Receives results of flows started by launch; only an OK result carries purchases, and a null
     * list is treated as empty.
     */
    private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases.orEmpty(), "purchase")
            BillingClient.BillingResponseCode.USER_CANCELED ->
                _state.value = _state.value.copy(status = "Google Play purchase canceled")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                _state.value = _state.value.copy(
                    status = "That Google Play billing period is already active • restoring"
                )
                // Re-queries owned subscriptions so the ownership flags and proofs match the plan
                // Play says already exists.
                restore()
            }
            else -> _state.value = _state.value.copy(
                status = "Google Play purchase not completed (${result.responseCode})"
            )
        }
        Log.i("DORVONO_TEST", "GOOGLE_IAP purchase=${result.responseCode}")
    }

    /**
     * The lock and the null check make repeat calls no-ops; after shutdown nulls the client, a new
     * call builds a fresh one.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (client != null) return
        appContext = context.applicationContext
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener(purchaseListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
        _state.value = _state.value.copy(initialized = true, status = "Google Play billing initializing")
        connectIfNeeded()
        Log.i("DORVONO_TEST", "GOOGLE_IAP initialized=true library=9.1.0")
    }

    fun setBillingAccountId(value: String?) {
        // For example "  abc " is stored as "abc", while null, "" or "   " store null, and launch
        // then refuses to start a purchase.
        billingAccountId = value?.trim()?.takeIf { it.isNotBlank() }
        Log.i("DORVONO_TEST", "GOOGLE_IAP accountBinding=${if (billingAccountId != null) "ready" else "missing"}")
    }

    /**
     * When the client is not ready this only connects; the setup callback in connectIfNeeded runs
     * both queries once the connection succeeds.
     */
    fun refresh() {
        val currentClient = client ?: return
        if (!currentClient.isReady) {
            connectIfNeeded()
            return
        }
        queryProducts()
        queryOwnedPurchases("refresh")
    }

    fun restore() {
        val currentClient = client ?: return
        _state.value = _state.value.copy(status = "Restoring Google Play purchases…")
        // When not connected, the later setup callback queries with source "connect" rather than
        // "restore", so the "No active Google Play purchases found" status is not set on that
        // path.
        if (!currentClient.isReady) return connectIfNeeded()
        queryOwnedPurchases("restore")
    }

    fun purchaseMonthly(activity: Activity) = launch(activity, monthlySelection, "monthly")
    fun purchaseAnnual(activity: Activity) = launch(activity, annualSelection, "annual")
    fun purchaseDevicePack(activity: Activity) = launch(activity, devicePackSelection, "device_pack")

    fun managePremium(activity: Activity) =
        openSubscriptionManagement(activity, PREMIUM_PRODUCT_ID, "Premium")

    fun manageDevicePack(activity: Activity) =
        openSubscriptionManagement(activity, DEVICE_PACK_PRODUCT_ID, "Device Pack")

    private fun openSubscriptionManagement(
        activity: Activity,
        productId: String,
        label: String
    ): Boolean {
        // The product id and this app's package are passed as query parameters so Play can open
        // the page for that one subscription.
        val detailsUri = Uri.parse(
            "https://play.google.com/store/account/subscriptions?sku=$productId&package=${activity.packageName}"
        )
        val overviewUri = Uri.parse("https://play.google.com/store/account/subscriptions")
        // Falls back to the general subscriptions page if the product-specific one cannot be opened.
        val opened = runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, detailsUri))
        }.isSuccess || runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, overviewUri))
        }.isSuccess
        // Returns true if either page opened; the status records which outcome happened.
        _state.value = _state.value.copy(
            status = if (opened) {
                "Opening Google Play $label management…"
            } else {
                "Could not open Google Play subscription management"
            }
        )
        return opened
    }

    /**
     * Returns true only when Play accepted the launch; the purchase itself is reported later
     * through purchaseListener. Checks run in order: client exists, client ready with a cached
     * plan, then account id present.
     */
    private fun launch(activity: Activity, selection: PlanSelection?, label: String): Boolean {
        val currentClient = client ?: return false
        if (!currentClient.isReady || selection == null) {
            _state.value = _state.value.copy(status = "Google Play plan is not ready yet")
            // Asks for fresh products, or a reconnect, so a later tap can succeed once the
            // selection has been cached.
            refresh()
            return false
        }
        val accountId = billingAccountId?.takeIf { it.isNotBlank() } ?: run {
            _state.value = _state.value.copy(
                status = "DORVONO account billing identity is still syncing • retry in a moment"
            )
            return false
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(selection.productDetails)
            .setOfferToken(selection.offer.offerToken)
            .build()
        // Buying a premium plan while premium is already owned is reported as a plan change.
        val planChangeFlow = _state.value.premiumOwned && label in listOf("monthly", "annual")
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
            .setObfuscatedAccountId(accountId)
            .build()
        val result = currentClient.launchBillingFlow(activity, flowParams)
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            _state.value = _state.value.copy(
                status = if (planChangeFlow) "Opening Google Play plan change…"
                else "Opening Google Play purchase…"
            )
            Log.i(
                "DORVONO_TEST",
                "GOOGLE_IAP action=${if (planChangeFlow) "plan_change" else "purchase"} plan=$label"
            )
            true
        } else {
            _state.value = _state.value.copy(
                status = "Google Play purchase could not start (${result.responseCode})"
            )
            false
        }
    }

    /**
     * The lock plus the connecting flag keep a second startConnection from running while one is
     * pending; both listener callbacks clear the flag so a later call can try again.
     */
    @Synchronized
    private fun connectIfNeeded() {
        val currentClient = client ?: return
        if (currentClient.isReady) {
            connecting = false
            _state.value = _state.value.copy(connected = true)
            // This does not loop: refresh calls back here only when the client is not ready, and
            // on this branch it is ready.
            refresh()
            return
        }
        if (connecting) return
        connecting = true
        currentClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                val connected = result.responseCode == BillingClient.BillingResponseCode.OK
                _state.value = _state.value.copy(
                    connected = connected,
                    status = if (connected) "Google Play account ready"
                    else "Google Play billing unavailable (${result.responseCode})"
                )
                Log.i("DORVONO_TEST", "GOOGLE_IAP setup=${result.responseCode}")
                if (connected) {
                    queryProducts()
                    queryOwnedPurchases("connect")
                }
            }

            override fun onBillingServiceDisconnected() {
                connecting = false
                _state.value = _state.value.copy(
                    connected = false,
                    status = "Google Play billing reconnecting"
                )
            }
        })
    }

    /**
     * Asks for both products in one SUBS query; it silently does nothing before the client is
     * connected.
     */
    private fun queryProducts() {
        val currentClient = client ?: return
        if (!currentClient.isReady) return
        val products = listOf(PREMIUM_PRODUCT_ID, DEVICE_PACK_PRODUCT_ID).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        currentClient.queryProductDetailsAsync(params) { result, detailsResult ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                val debugMessage = result.debugMessage.ifBlank { "(none)" }
                val diagnostic = "queryProductDetails failed: code=${result.responseCode}; " +
                    "message=$debugMessage"
                _state.value = _state.value.copy(
                    status = "Google Play plan lookup failed (${result.responseCode})",
                    diagnostic = diagnostic,
                    available = false,
                    monthlyAvailable = false,
                    annualAvailable = false,
                    devicePackAvailable = false
                )
                Log.w("DORVONO_TEST", "GOOGLE_IAP products=FAILED $diagnostic")
                return@queryProductDetailsAsync
            }
            // Cleared before the scan so a base plan that has since disappeared becomes
            // unavailable; when several offers share a base plan id, the last one seen wins.
            monthlySelection = null
            annualSelection = null
            devicePackSelection = null
            detailsResult.productDetailsList.forEach { details ->
                details.subscriptionOfferDetails.orEmpty().forEach { offer ->
                    if (details.productId == PREMIUM_PRODUCT_ID &&
                        offer.basePlanId == MONTHLY_BASE_PLAN_ID
                    ) {
                        monthlySelection = PlanSelection(details, offer)
                    } else if (details.productId == PREMIUM_PRODUCT_ID &&
                        offer.basePlanId == ANNUAL_BASE_PLAN_ID
                    ) {
                        annualSelection = PlanSelection(details, offer)
                    } else if (details.productId == DEVICE_PACK_PRODUCT_ID &&
                        offer.basePlanId == DEVICE_PACK_MONTHLY_BASE_PLAN_ID
                    ) {
                        devicePackSelection = PlanSelection(details, offer)
                    }
                }
            }
            // Builds text like "<premium id>: monthly,yearly | <device pack id>: monthly", with
            // base plans deduplicated and sorted, and "none" when no product came back.
            val fetchedDiagnostic = detailsResult.productDetailsList.joinToString(" | ") { details ->
                val basePlans = details.subscriptionOfferDetails.orEmpty()
                    .map { it.basePlanId }
                    .distinct()
                    .sorted()
                    .joinToString(",")
                    .ifBlank { "no eligible base plans" }
                "${details.productId}: $basePlans"
            }.ifBlank { "none" }
            // Lists products Play could not return, each with a label for its status code; an
            // unlisted code n shows as UNKNOWN(n).
            val unfetchedDiagnostic = detailsResult.unfetchedProductList.joinToString(" | ") { product ->
                val status = when (product.statusCode) {
                    3 -> "PRODUCT_NOT_FOUND"
                    2 -> "INVALID_PRODUCT_ID_FORMAT"
                    4 -> "NO_ELIGIBLE_OFFER"
                    else -> "UNKNOWN(${product.statusCode})"
                }
                "${product.productId}: $status"
            }.ifBlank { "none" }
            val diagnostic = "Fetched: $fetchedDiagnostic\nUnfetched: $unfetchedDiagnostic"
            val monthlyAvailable = monthlySelection != null
            val annualAvailable = annualSelection != null
            val devicePackAvailable = devicePackSelection != null
            val available = monthlyAvailable || annualAvailable || devicePackAvailable
            // Each price is the formatted price of the last pricing phase in the offer, so any
            // phase listed before it, such as an introductory one, is not what is shown.
            _state.value = _state.value.copy(
                available = available,
                status = if (available) "Google Play products ready"
                else "Google Play products unavailable",
                diagnostic = diagnostic,
                monthlyAvailable = monthlyAvailable,
                annualAvailable = annualAvailable,
                devicePackAvailable = devicePackAvailable,
                monthlyPrice = monthlySelection?.offer?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice,
                annualPrice = annualSelection?.offer?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice,
                devicePackPrice = devicePackSelection?.offer?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
            )
            Log.i(
                "DORVONO_TEST",
                "GOOGLE_IAP products=SUCCESS " +
                    "monthly=$monthlyAvailable annual=$annualAvailable devicePack=$devicePackAvailable " +
                    "fetched=[$fetchedDiagnostic] unfetched=[$unfetchedDiagnostic]"
            )
        }
    }

    /**
     * Only subscriptions are queried; source is passed through to processPurchases for the status
     * choice and the log.
     */
    private fun queryOwnedPurchases(source: String) {
        val currentClient = client ?: return
        if (!currentClient.isReady) return
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        currentClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases, source)
            } else {
                _state.value = _state.value.copy(
                    status = "Google Play purchase sync failed (${result.responseCode})"
                )
            }
        }
    }

    /**
     * Ownership flags are rebuilt from this list alone, so an empty list clears both flags. Status
     * picks pending first, then owned, then the empty-restore message, else keeps the old text;
     * for example, one pending and one purchased premium purchase shows "pending" with
     * premiumOwned still true.
     */
    private fun processPurchases(purchases: List<Purchase>, source: String) {
        val packageName = appContext?.packageName.orEmpty()
        var proofCount = 0
        var pending = false
        var premiumOwned = false
        var devicePackOwned = false
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    purchase.products.forEach { productId ->
                        if (productId == PREMIUM_PRODUCT_ID || productId == DEVICE_PACK_PRODUCT_ID) {
                            if (productId == PREMIUM_PRODUCT_ID) premiumOwned = true
                            if (productId == DEVICE_PACK_PRODUCT_ID) devicePackOwned = true
                            proofCount += 1
                            // The result of tryEmit is not checked, so a proof dropped for lack of
                            // buffer space is still counted in proofCount.
                            _proofs.tryEmit(
                                PurchaseProof(
                                    productId = productId,
                                    purchaseToken = purchase.purchaseToken,
                                    orderId = purchase.orderId,
                                    acknowledged = purchase.isAcknowledged,
                                    packageName = packageName
                                )
                            )
                        }
                    }
                }
                Purchase.PurchaseState.PENDING -> pending = true
            }
        }
        _state.value = _state.value.copy(
            status = when {
                pending -> "Google Play purchase pending"
                premiumOwned || devicePackOwned -> "Google Play subscription active • verified purchase found"
                source == "restore" -> "No active Google Play purchases found"
                else -> _state.value.status
            },
            premiumOwned = premiumOwned,
            devicePackOwned = devicePackOwned
        )
        Log.i(
            "DORVONO_TEST",
            "GOOGLE_IAP sync=$source proofs=$proofCount pending=$pending " +
                "premiumOwned=$premiumOwned devicePackOwned=$devicePackOwned"
        )
    }

    /**
     * Called after DORVONO verifies a proof. If the client is not ready this returns without
     * acknowledging. The purchase then comes back on the next sync with acknowledged = false and
     * is emitted as a proof again.
     */
    fun acknowledgeVerified(purchaseToken: String, alreadyAcknowledged: Boolean) {
        // A purchase already acknowledged needs no Play call, so only the status is updated.
        if (alreadyAcknowledged) {
            _state.value = _state.value.copy(status = "Google Play purchase verified by DORVONO")
            return
        }
        val currentClient = client ?: return
        if (!currentClient.isReady) return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // A failed acknowledgement only changes the status; the purchase stays unacknowledged and
        // comes back on a later sync.
        currentClient.acknowledgePurchase(params) { result ->
            _state.value = _state.value.copy(
                status = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    "Google Play purchase verified by DORVONO"
                } else {
                    "DORVONO verified purchase • Google acknowledgement pending"
                }
            )
            Log.i("DORVONO_TEST", "GOOGLE_IAP acknowledge=${result.responseCode}")
        }
    }

    /**
     * Overwrites only the status text and leaves the ownership flags as they were.
     */
    fun verificationFailed(message: String) {
        _state.value = _state.value.copy(status = message)
    }

    /**
     * Failures from endConnection are swallowed so the reset always runs; because the client
     * becomes null, initialize can build a new one afterwards.
     */
    @Synchronized
    fun shutdown() {
        runCatching { client?.endConnection() }
        client = null
        connecting = false
        billingAccountId = null
        _state.value = BillingState()
    }
}
