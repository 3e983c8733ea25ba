/*
 * Does the same snapshot restore keyed by a bare id, yielding null when nothing is restored.
 */
package com.DORVONO.player

import android.content.Context

private class RestoreSnapshotById(
    private val context: Context,
    private val id: String,
) {
    fun invoke(): GuideSnapshot? = EpgCache.restoreSnapshot(context, id, DORVONOClock.nowMillis())
}
