/*
 * Builds the web account URL and opens it in a browser activity. The base URL depends on whether
 * the app is debuggable, and the action can add a subscribe query.
 */
package com.DORVONO.player

import android.content.Context
import android.content.Intent
import android.net.Uri

object DirectWebBilling {
    enum class Action(val queryValue: String?) {
        MANAGE(null),
        PREMIUM_MONTHLY("monthly"),
        PREMIUM_ANNUAL("annual"),
        DEVICE_PACK("devicepack")
    }

    fun accountUrl(context: Context, action: Action = Action.MANAGE): String {
        val baseUrl = DvLicensingContract.runtimeBaseUrl(
            PremiumAccess.isDebuggable(context)
        ).trimEnd('/')
        // MANAGE has no query value, so it gives "/account", while PREMIUM_ANNUAL gives
        // "/account?subscribe=annual".
        val query = action.queryValue?.let { "?subscribe=$it" }.orEmpty()
        return "$baseUrl/account$query"
    }

    fun openAccount(context: Context, action: Action = Action.MANAGE): Boolean {
        val url = accountUrl(context, action)
        // Any URL that is not HTTPS is refused and returns false without launching anything.
        if (!url.startsWith("https://")) return false
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
