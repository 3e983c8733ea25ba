/*
 * Talks to the licensing server over HTTP with JSON bodies: each public call builds a JSON
 * payload, sends it through requestJson or requestNoContent to the shared request helper, and maps
 * the reply into a result type. registerPairing returns a polling token that pairingStatus sends
 * as its bearer, and the device session token that pairingStatus may return is the bearer for the
 * entitlement, purchase claim, profile and unlink calls. Any non-2xx reply becomes a
 * LicensingApiException, and most missing reply fields fall back to defaults instead of failing.
 */
package com.DORVONO.player

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object DvLicensingApi {
    /**
     * These timeouts apply to every connection; a server slower than either makes request throw a
     * timeout exception instead of blocking.
     */
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 5000

    /**
     * No bearer is sent because the device has no token yet; getString and getLong throw if
     * pairing_session_id, polling_token or expires_at_ms is missing, so a partial reply fails
     * instead of giving an incomplete session.
     */
    fun registerPairing(
        baseUrl: String,
        registration: DevicePairingRegistration,
    ): DevicePairingSession {
        val payload = JSONObject()
            .put("api_version", DvLicensingContract.API_VERSION)
            .put("installation_id", registration.installationId)
            .put("pairing_code", registration.pairingCode)
            .put("pairing_code_expires_at_ms", registration.pairingCodeExpiresAtMillis)
            .put("app_version", registration.appVersion)
            .put("platform", registration.platform)
            .put("device_name", registration.deviceName)
        val response = requestJson(
            method = "POST",
            url = "$baseUrl${DvLicensingContract.PAIRING_REGISTER_PATH}",
            body = payload,
        )
        return DevicePairingSession(
            pairingSessionId = response.getString("pairing_session_id"),
            pollingToken = response.getString("polling_token"),
            expiresAtMillis = response.getLong("expires_at_ms"),
        )
    }

    /**
     * A reply without state reads as pending, and device_session_token and account_label stay null
     * until the server sends non-blank values for them.
     */
    fun pairingStatus(
        baseUrl: String,
        pollingToken: String,
    ): DevicePairingStatus {
        val response = requestJson(
            method = "GET",
            url = "$baseUrl${DvLicensingContract.PAIRING_STATUS_PATH}",
            bearer = pollingToken,
        )
        return DevicePairingStatus(
            state = response.optString("state", "pending"),
            deviceSessionToken = response.optNullableString("device_session_token"),
            accountLabel = response.optNullableString("account_label"),
        )
    }

    /**
     * Unknown or missing plan names become FREE because valueOf is case-sensitive and strict; for
     * example "premium" throws and yields FREE. included_device_limit is clamped to at least 1 and
     * the other counts to at least 0, so -2 packs gives 0. Missing timestamps default to the
     * current time and a missing revision defaults to 0.
     */
    fun entitlement(
        baseUrl: String,
        deviceSessionToken: String,
    ): ServerEntitlementSnapshot {
        val response = requestJson(
            method = "GET",
            url = "$baseUrl${DvLicensingContract.ENTITLEMENT_PATH}",
            bearer = deviceSessionToken,
        )
        return ServerEntitlementSnapshot(
            plan = runCatching { DvPlan.valueOf(response.getString("plan")) }
                .getOrDefault(DvPlan.FREE),
            includedDeviceLimit = response.optInt("included_device_limit", 1)
                .coerceAtLeast(1),
            extraDevicePacks = response.optInt("extra_device_packs", 0).coerceAtLeast(0),
            activeDevices = response.optInt("active_devices", 0).coerceAtLeast(0),
            verifiedAtMillis = response.optLong("verified_at_ms", System.currentTimeMillis()),
            validUntilMillis = response.optLong("valid_until_ms", System.currentTimeMillis()),
            billingProvider = response.optString("billing_provider", "none"),
            billingPeriod = response.optNullableString("billing_period"),
            billingRenewalStatus = response.optNullableString("billing_renewal_status"),
            billingAccountId = response.optNullableString("billing_account_id"),
            devicePackBillingProvider = response.optNullableString("device_pack_billing_provider"),
            devicePackRenewalStatus = response.optNullableString("device_pack_renewal_status"),
            devicePackValidUntilMillis = response.optNullableLong("device_pack_valid_until_ms"),
            entitlementRevision = response.optLong("entitlement_revision", 0L),
        )
    }

    /**
     * Posts to the shared claim path tagged amazon_appstore, with the receipt id as
     * purchase_reference; the reply is parsed by the same rules as entitlement.
     */
    fun claimAmazonPurchase(
        baseUrl: String,
        deviceSessionToken: String,
        proof: AmazonBilling.PurchaseProof,
    ): ServerEntitlementSnapshot {
        val payload = JSONObject()
            .put("store", "amazon_appstore")
            .put("product_id", proof.sku)
            .put("purchase_reference", proof.receiptId)
            .put("store_user_id", proof.amazonUserId)
        val response = requestJson(
            method = "POST",
            url = "$baseUrl${DvLicensingContract.DEVICE_BILLING_CLAIM_PATH}",
            bearer = deviceSessionToken,
            body = payload,
        )
        return ServerEntitlementSnapshot(
            plan = runCatching { DvPlan.valueOf(response.getString("plan")) }
                .getOrDefault(DvPlan.FREE),
            includedDeviceLimit = response.optInt("included_device_limit", 1)
                .coerceAtLeast(1),
            extraDevicePacks = response.optInt("extra_device_packs", 0).coerceAtLeast(0),
            activeDevices = response.optInt("active_devices", 0).coerceAtLeast(0),
            verifiedAtMillis = response.optLong("verified_at_ms", System.currentTimeMillis()),
            validUntilMillis = response.optLong("valid_until_ms", System.currentTimeMillis()),
            billingProvider = response.optString("billing_provider", "none"),
            billingPeriod = response.optNullableString("billing_period"),
            billingRenewalStatus = response.optNullableString("billing_renewal_status"),
            billingAccountId = response.optNullableString("billing_account_id"),
            devicePackBillingProvider = response.optNullableString("device_pack_billing_provider"),
            devicePackRenewalStatus = response.optNullableString("device_pack_renewal_status"),
            devicePackValidUntilMillis = response.optNullableLong("device_pack_valid_until_ms"),
            entitlementRevision = response.optLong("entitlement_revision", 0L),
        )
    }

    /**
     * The purchase token is sent both as purchase_reference and purchase_token. A null orderId is
     * written as JSONObject.NULL, because JSONObject.put with a Kotlin null would remove the key
     * instead of sending an explicit null.
     */
    fun claimGooglePurchase(
        baseUrl: String,
        deviceSessionToken: String,
        proof: GoogleBilling.PurchaseProof,
    ): ServerEntitlementSnapshot {
        val payload = JSONObject()
            .put("store", "google_play")
            .put("product_id", proof.productId)
            .put("purchase_reference", proof.purchaseToken)
            .put("purchase_token", proof.purchaseToken)
            .put("package_name", proof.packageName)
            .put("order_id", proof.orderId ?: JSONObject.NULL)
        val response = requestJson(
            method = "POST",
            url = "$baseUrl${DvLicensingContract.DEVICE_BILLING_CLAIM_PATH}",
            bearer = deviceSessionToken,
            body = payload,
        )
        return ServerEntitlementSnapshot(
            plan = runCatching { DvPlan.valueOf(response.getString("plan")) }
                .getOrDefault(DvPlan.FREE),
            includedDeviceLimit = response.optInt("included_device_limit", 1)
                .coerceAtLeast(1),
            extraDevicePacks = response.optInt("extra_device_packs", 0).coerceAtLeast(0),
            activeDevices = response.optInt("active_devices", 0).coerceAtLeast(0),
            verifiedAtMillis = response.optLong("verified_at_ms", System.currentTimeMillis()),
            validUntilMillis = response.optLong("valid_until_ms", System.currentTimeMillis()),
            billingProvider = response.optString("billing_provider", "none"),
            billingPeriod = response.optNullableString("billing_period"),
            billingRenewalStatus = response.optNullableString("billing_renewal_status"),
            billingAccountId = response.optNullableString("billing_account_id"),
            devicePackBillingProvider = response.optNullableString("device_pack_billing_provider"),
            devicePackRenewalStatus = response.optNullableString("device_pack_renewal_status"),
            devicePackValidUntilMillis = response.optNullableLong("device_pack_valid_until_ms"),
            entitlementRevision = response.optLong("entitlement_revision", 0L),
        )
    }

    /**
     * The reply is parsed but discarded, so only a non-2xx status or a non-blank body that is not
     * a JSON object reaches the caller, as an exception.
     */
    fun updateDeviceProfile(
        baseUrl: String,
        deviceSessionToken: String,
        deviceName: String,
    ) {
        val payload = JSONObject()
            .put("device_name", deviceName)
        requestJson(
            method = "PUT",
            url = "$baseUrl/v1/device/profile",
            bearer = deviceSessionToken,
            body = payload,
        )
    }

    /**
     * requestNoContent skips JSON parsing, so an empty or non-JSON reply succeeds and only a
     * non-2xx status throws.
     */
    fun unlink(
        baseUrl: String,
        deviceSessionToken: String,
    ) {
        requestNoContent(
            method = "DELETE",
            url = "$baseUrl${DvLicensingContract.DEVICE_UNLINK_PATH}",
            bearer = deviceSessionToken,
        )
    }

    /**
     * A blank body, such as a 204 reply, becomes an empty object so the callers' opt lookups fall
     * back to their defaults.
     */
    private fun requestJson(
        method: String,
        url: String,
        bearer: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        val raw = request(method, url, bearer, body)
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    private fun requestNoContent(
        method: String,
        url: String,
        bearer: String? = null,
    ) {
        request(method, url, bearer, null)
    }

    /**
     * Each call opens its own connection, and finally always disconnects it, even when writing,
     * reading or the status check throws.
     */
    private fun request(
        method: String,
        url: String,
        bearer: String?,
        body: JSONObject?,
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header, as with pairing registration.
            if (!bearer.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            // doOutput has to be set before the output stream is opened; calls without a body
            // never open one.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null) {
                // The body is written before responseCode is read, because reading the status
                // first sends the request and a later attempt to open the output stream fails.
                connection.outputStream.bufferedWriter().use { writer ->
                    writer.write(body.toString())
                }
            }
            val status = connection.responseCode
            // errorStream can be null when the server sent no error body; orEmpty then turns that
            // case into an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // For example, HTTP 409 with a JSON detail of "Device limit reached" throws
            // LicensingApiException(409, "Device limit reached"), while an HTML or empty error
            // body falls back to "Licensing service returned HTTP 409".
            if (status !in 200..299) {
                // Prefer the server's "detail" message when the error body is JSON
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "Licensing service returned HTTP $status"
                throw LicensingApiException(status, detail)
            }
            return raw
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null for a missing key, a JSON null or a blank string, so callers never get empty
     * text.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    /**
     * Returns null for a missing key or a JSON null, and also for any value of 0 or below, so 0
     * reads as unset.
     */
    private fun JSONObject.optNullableLong(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key).takeIf { it > 0L } else null
}
