/*
 * Fixed plan figures and display price strings: trial length in hours, devices included with
 * premium, and the extra device pack's size and price.
 */
package com.DORVONO.player

object DvCommercialPlans {
    const val TRIAL_HOURS: Int = 48
    const val PREMIUM_INCLUDED_DEVICES: Int = 5
    const val PREMIUM_MONTHLY_DISPLAY_PRICE: String = "$4.99/month"
    const val PREMIUM_ANNUAL_DISPLAY_PRICE: String = "$39.99/year"
    const val EXTRA_DEVICE_PACK_SIZE: Int = 5
    const val EXTRA_5_DEVICES_DISPLAY_PRICE: String = "$3.99/month"
}
