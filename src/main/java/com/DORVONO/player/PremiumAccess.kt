/*
 * Picks an entitlement from the app's debuggable flag alone: current reads the flag, and forBuild
 * maps true to PREMIUM and false to FREE.
 */
package com.DORVONO.player

import android.content.Context
import android.content.pm.ApplicationInfo

object PremiumAccess {
    /**
     * Masks out the FLAG_DEBUGGABLE bit of the app's ApplicationInfo flags.
     */
    fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun forBuild(debuggable: Boolean): PremiumEntitlement =
        if (debuggable) PremiumEntitlement(DvPlan.PREMIUM, "debug_preview")
        else PremiumEntitlement(DvPlan.FREE, "release_unverified", includedDeviceLimit = 1)

    fun current(context: Context): PremiumEntitlement = forBuild(isDebuggable(context))
}
