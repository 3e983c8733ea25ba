/*
 * Restores this provider's cached guide snapshot as of now, or null if none is returned.
 */
package com.DORVONO.player

import android.content.Context

internal class RestoreProviderSnapshot(
    private val context: Context,
    private val provider: ProviderConfig,
) {
    fun invoke(): GuideSnapshot? = EpgCache.restoreSnapshot(context, provider.id, DORVONOClock.nowMillis())
}
