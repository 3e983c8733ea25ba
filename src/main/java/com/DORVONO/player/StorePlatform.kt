/*
 * Maps the installer package name to a store platform, using the SDK 30+ API or the deprecated
 * call on older devices.
 */
package com.DORVONO.player

import android.content.Context
import android.os.Build

internal fun detectDvStorePlatform(context: Context): DvStorePlatform {
    val installer = try {
        if (Build.VERSION.SDK_INT >= 30) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (e: Throwable) {
        // Any lookup error yields an empty name, which matches neither store.
        null
    }.orEmpty()

    return when {
        installer == "com.amazon.venezia" -> DvStorePlatform.AMAZON_APPSTORE
        installer == "com.android.vending" -> DvStorePlatform.GOOGLE_PLAY
        // Debuggable builds whose package ends in .dev also count as Google Play.
        context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            context.packageName.endsWith(".dev") -> DvStorePlatform.GOOGLE_PLAY
        else -> DvStorePlatform.SIDELOAD_OR_OTHER
    }
}
