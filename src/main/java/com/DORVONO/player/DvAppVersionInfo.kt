package com.DORVONO.player

import android.content.Context

object DvAppVersionInfo {
    fun label(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName reads as "DORVONO unknown • Build 12" for build 12.
        val versionName = packageInfo.versionName ?: "unknown"
        return "DORVONO $versionName • Build ${packageInfo.longVersionCode}"
    }
}
