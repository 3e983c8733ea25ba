/*
 * Reports whether the cached guide for this provider's full window is fresh at the current clock
 * time.
 */
package com.DORVONO.player

import android.content.Context

internal class FullWindowFreshCheck(
    private val context: Context,
    private val provider: ProviderConfig,
) {
    fun invoke(): Boolean = EpgCache.fullWindowFresh(context, provider.id, DORVONOClock.nowMillis())
}
