// Stand-in for PurchasingListener and PurchasingService of the Amazon Appstore IAP SDK. The SDK
// available here (3.0.3) lacks PurchasingService.enablePendingPurchases(), which AmazonBilling calls,
// so this is written from AmazonBilling's calls and has only the members it uses.
//
// There is no Appstore on this machine, so the service answers unpaid: every request posts a
// NOT_SUPPORTED response (with no products and no receipts) to the registered listener on the main
// looper. Test hook (the app never touches it): set PurchasingService.testResponder to a Responder
// overriding the answers the test wants, e.g. SUCCESSFUL with receipts; set it back to null to return
// to the unpaid answers. An answer is chosen when the request is made and arrives once the main
// looper runs (under Robolectric: shadowOf(Looper.getMainLooper()).idle()).
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}

object PurchasingService {
    /** Decides the answers; each default is the unpaid one. [fulfilled] lets a test see fulfillments. */
    interface Responder {
        fun userData(): UserDataResponse =
            UserDataResponse(UserDataResponse.RequestStatus.NOT_SUPPORTED)

        fun productData(skus: Set<String>): ProductDataResponse =
            ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED, unavailableSkus = skus)

        fun purchase(sku: String): PurchaseResponse =
            PurchaseResponse(PurchaseResponse.RequestStatus.NOT_SUPPORTED)

        fun purchaseUpdates(reset: Boolean): PurchaseUpdatesResponse =
            PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED)

        fun fulfilled(receiptId: String, result: FulfillmentResult) {}
    }

    /** Test-only: null means the unpaid answers. */
    @Volatile
    var testResponder: Responder? = null

    private val unpaid = object : Responder {}

    @Volatile
    private var listener: PurchasingListener? = null

    private fun responder(): Responder = testResponder ?: unpaid

    private fun deliver(answer: (PurchasingListener) -> Unit) {
        val target = checkNotNull(listener) { "PurchasingService.registerListener was not called" }
        Handler(Looper.getMainLooper()).post { answer(target) }
    }

    /**
     * The context is ignored here. The SDK uses it to reach the Appstore.
     */
    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    /** Nothing to switch on: this service never holds a purchase pending by itself. */
    @JvmStatic
    fun enablePendingPurchases() {}

    /**
     * Returns nothing here, while the SDK's getUserData returns a RequestId that its response
     * later carries. The same holds for getProductData, purchase and getPurchaseUpdates.
     */
    @JvmStatic
    fun getUserData() {
        val response = responder().userData()
        deliver { it.onUserDataResponse(response) }
    }

    @JvmStatic
    fun getProductData(skus: Set<String>) {
        val response = responder().productData(skus)
        deliver { it.onProductDataResponse(response) }
    }

    @JvmStatic
    fun purchase(sku: String) {
        val response = responder().purchase(sku)
        deliver { it.onPurchaseResponse(response) }
    }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean) {
        val response = responder().purchaseUpdates(reset)
        deliver { it.onPurchaseUpdatesResponse(response) }
    }

    @JvmStatic
    fun notifyFulfillment(receiptId: String, result: FulfillmentResult) {
        responder().fulfilled(receiptId, result)
    }
}
