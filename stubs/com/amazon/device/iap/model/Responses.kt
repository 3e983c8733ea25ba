// Stand-in for the model classes of the Amazon Appstore IAP SDK (com.amazon.device.iap.model).
// The SDK available here (3.0.3) lacks PurchaseResponse.RequestStatus.PENDING, which AmazonBilling
// handles, so these are written from AmazonBilling's calls and hold only what it reads. The
// constructors are public so a test can build the answers it wants (see PurchasingService.testResponder).
package com.amazon.device.iap.model

enum class FulfillmentResult { FULFILLED }

class UserData(val userId: String, val marketplace: String)

/**
 * The SDK's Product also carries title, description, product type and icon URL. This stub keeps
 * only sku and price.
 */
class Product(val sku: String, val price: String?)

class Receipt(
    val receiptId: String,
    val sku: String,
    val termSku: String? = null,
    val isCanceled: Boolean = false
)

// Like the SDK, a response without user data (e.g. an unsuccessful one) fails when asked for it.
private fun UserData?.required(): UserData =
    checkNotNull(this) { "this response carries no user data" }

/**
 * The SDK's responses also carry the RequestId of their request. None here do.
 */
class UserDataResponse(val requestStatus: RequestStatus, private val user: UserData? = null) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    val userData: UserData get() = user.required()
}

class ProductDataResponse(
    val requestStatus: RequestStatus,
    val productData: Map<String, Product> = emptyMap(),
    val unavailableSkus: Set<String> = emptySet()
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class PurchaseResponse(
    val requestStatus: RequestStatus,
    private val user: UserData? = null,
    val receipt: Receipt? = null
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, ALREADY_PURCHASED, PENDING, NOT_SUPPORTED }

    val userData: UserData get() = user.required()
}

class PurchaseUpdatesResponse(
    val requestStatus: RequestStatus,
    private val user: UserData? = null,
    val receipts: List<Receipt> = emptyList(),
    private val more: Boolean = false
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    val userData: UserData get() = user.required()

    fun hasMore(): Boolean = more
}
