/*
 * Holds a server-verified entitlement with its plan, device counts, billing details and validity
 * times, and derives the device cap from them.
 */
package com.DORVONO.player

data class ServerEntitlementSnapshot(
    val plan: DvPlan,
    val includedDeviceLimit: Int,
    val extraDevicePacks: Int,
    val activeDevices: Int,
    val verifiedAtMillis: Long,
    val validUntilMillis: Long,
    val billingProvider: String,
    val billingPeriod: String? = null,
    val billingRenewalStatus: String? = null,
    val billingAccountId: String? = null,
    val devicePackBillingProvider: String? = null,
    val devicePackRenewalStatus: String? = null,
    val devicePackValidUntilMillis: Long? = null,
    val entitlementRevision: Long
) {
    /**
     * Only PREMIUM and TRIAL add 5 devices per pack, so a limit of 2 with 3 packs gives 17. Every
     * other plan gets 1.
     */
    val maxDevices: Int
        get() = if (plan == DvPlan.PREMIUM || plan == DvPlan.TRIAL) {
            includedDeviceLimit + extraDevicePacks * 5
        } else {
            1
        }
}
