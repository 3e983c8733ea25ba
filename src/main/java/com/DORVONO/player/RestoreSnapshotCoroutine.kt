/*
 * Restores one provider's cached guide snapshot for the current clock time and returns null when
 * none is found.
 */
package com.DORVONO.player

import android.content.Context

class RestoreSnapshotCoroutine(
    private val context: Context,
    private val provider: ProviderConfig
) {
    suspend operator fun invoke(): GuideSnapshot? = EpgCache.restoreSnapshot(
        context,
        provider.id,
        DORVONOClock.nowMillis()
    )

}
