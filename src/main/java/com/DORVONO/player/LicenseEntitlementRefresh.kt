/*
 * Re-fetches the entitlement snapshot; unlike the profile update, errors are not wrapped in a
 * Result.
 */
package com.DORVONO.player

internal class LicenseEntitlementRefresh(
    private val baseUrl: String,
    private val token: String,
) {
    fun invoke(): ServerEntitlementSnapshot = DvLicensingApi.entitlement(baseUrl, token)
}
