package com.DORVONO.player

/** Maps `getInstallerPackageName()` to [DvStorePlatform]. */
fun classifyDvStorePlatform(installerPackageName: String?): DvStorePlatform =
    when (installerPackageName?.trim()?.lowercase()) {
        "com.amazon.venezia" -> DvStorePlatform.AMAZON_APPSTORE
        "com.android.vending" -> DvStorePlatform.GOOGLE_PLAY
        else -> DvStorePlatform.SIDELOAD_OR_OTHER
    }
