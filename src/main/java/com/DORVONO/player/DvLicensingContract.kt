/*
 * Holds the API version, the endpoint paths that DvLicensingApi appends to a base URL, and the
 * choice of base URL by whether the build is debuggable.
 */
package com.DORVONO.player

object DvLicensingContract {
    const val API_VERSION = 1

    const val PAIRING_REGISTER_PATH = "/v1/device/pairing/register"
    const val PAIRING_STATUS_PATH = "/v1/device/pairing/status"
    const val ENTITLEMENT_PATH = "/v1/device/entitlement"
    const val DEVICE_BILLING_CLAIM_PATH = "/v1/device/billing/claim"
    const val DEVICE_UNLINK_PATH = "/v1/device"

    val API_BASE_URL: String = "https://licensing.example"
    val DEBUG_API_BASE_URL: String = "https://licensing.example"

    /**
     * This check looks only at the release URL's scheme, while runtimeBackendConfigured only
     * requires the chosen URL to be non-blank.
     */
    val backendConfigured: Boolean
        get() = API_BASE_URL.startsWith("https://")

    fun runtimeBaseUrl(debuggable: Boolean): String = if (debuggable) DEBUG_API_BASE_URL else API_BASE_URL

    fun runtimeBackendConfigured(debuggable: Boolean): Boolean =
        runtimeBaseUrl(debuggable).isNotBlank()

    val releaseCanUnlockWithoutVerifiedServer: Boolean
        get() = false
}
