/*
 * Derives premium status, device allowance and display label from a plan entitlement.
 */
package com.DORVONO.player

data class PremiumEntitlement(
    val plan: DvPlan,
    val source: String,
    val includedDeviceLimit: Int = if (plan == DvPlan.PREMIUM || plan == DvPlan.TRIAL) 5 else 1,
    val extraDevicePacks: Int = 0
) {
    val isPremium: Boolean get() = plan == DvPlan.PREMIUM || plan == DvPlan.TRIAL
    /**
     * Packs add five devices each, for premium plans only: 5 included plus 2 packs gives 15, while
     * FREE or EXPIRED gives 1.
     */
    val maxDevices: Int get() = if (isPremium) includedDeviceLimit + (extraDevicePacks * 5) else 1
    val planLabel: String get() = when (plan) {
        DvPlan.PREMIUM -> "DORVONO Premium"; DvPlan.TRIAL -> "48-hour Premium Trial"
        DvPlan.EXPIRED -> "Trial Expired"; DvPlan.FREE -> "DORVONO Internal Fallback"
    }
}
