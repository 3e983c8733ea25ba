package com.DORVONO.player

/**
 * Claims a Google Play purchase at the licensing backend and returns the
 * resulting server entitlement.
 */
internal suspend fun claimPurchaseAction(
    baseUrl: String,
    token: String,
    proof: GoogleBilling.PurchaseProof
): ServerEntitlementSnapshot = DvLicensingApi.claimGooglePurchase(baseUrl, token, proof)
