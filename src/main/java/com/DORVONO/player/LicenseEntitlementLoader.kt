/*
 * Fetches the server entitlement snapshot and does not catch errors.
 */
package com.DORVONO.player

internal class LicenseEntitlementLoader(
    private val baseUrl: String,
    private val token: String,
) {
    fun invoke(): ServerEntitlementSnapshot = DvLicensingApi.entitlement(baseUrl, token)
}
