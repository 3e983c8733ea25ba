/*
 * Loads the cached guide outcome index for a provider given only by its id.
 */
package com.DORVONO.player

import android.content.Context

private class RestoreOutcomeIndexById(
    private val context: Context,
    private val id: String,
) {
    fun invoke(): GuideOutcomeIndex = EpgCache.restoreOutcomes(context, id)
}
