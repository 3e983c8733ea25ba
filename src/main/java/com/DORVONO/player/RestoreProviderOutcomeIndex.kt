/*
 * Loads the cached guide outcome index, using the given provider's id as the key.
 */
package com.DORVONO.player

import android.content.Context

internal class RestoreProviderOutcomeIndex(
    private val context: Context,
    private val provider: ProviderConfig,
) {
    fun invoke(): GuideOutcomeIndex = EpgCache.restoreOutcomes(context, provider.id)
}
