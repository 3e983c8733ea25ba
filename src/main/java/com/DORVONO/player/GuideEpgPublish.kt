/*
 * Keeps the shared in-memory guide bounded, holds guide work back while navigation keys are
 * arriving, and folds per-provider load results into one status line. publishEpg must update the
 * order set and the map together, because the set is the only record of which map key is oldest.
 * awaitGuideNavigationIdle reads the timestamp that the navigation handlers write into
 * GuideKeyInputState. completeOne relies on its caller setting pending to the number of provider
 * loads before any of them finish, and on passing the same Ref counters to every call.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Puts a channel's programmes into the in-memory guide map, newest key last; past 256 keys the
 * oldest are dropped from both the order and the map.
 */
internal fun publishEpg(
    memoryEpgOrder: LinkedHashSet<String>,
    xtreamEpg: SnapshotStateMap<String, List<EpgProgram>>,
    channelKey: String,
    programs: List<EpgProgram>
) {
    // Removing before adding moves an existing key to the end, so a refreshed channel counts as
    // newest; a plain add would leave it where it was.
    memoryEpgOrder.remove(channelKey)
    memoryEpgOrder.add(channelKey)
    xtreamEpg[channelKey] = programs
    // Example: with 256 keys held, publishing a new 257th key drops only the first key, from the
    // set and the map alike.
    while (memoryEpgOrder.size > 256) {
        val oldest = memoryEpgOrder.first()
        memoryEpgOrder.remove(oldest)
        xtreamEpg.remove(oldest)
    }
}

/** Suspends until the guide has had no navigation key for idleMillis. */
internal suspend fun awaitGuideNavigationIdle(guideInput: GuideKeyInputState, idleMillis: Long = 120L) {
    while (true) {
        val idle = SystemClock.uptimeMillis() - guideInput.lastNavigationUptimeMillis
        if (idle >= idleMillis) return
        // Waits only for the rest of the idle window, but at least 16 ms; e.g. 100 ms after the
        // last key with idleMillis 120 it waits 20 ms, then checks again because a newer key may
        // have moved the timestamp.
        delay((idleMillis - idle).coerceAtLeast(16L))
    }
}

/**
 * Counts one provider's guide load as done; when none is pending, the summary goes to status.
 * Results of a provider selection that is no longer current are ignored.
 */
internal fun completeOne(
    expectedEpoch: SelectionEpoch,
    providerEpoch: Long,
    successes: Ref.IntRef,
    failures: Ref.IntRef,
    fallbackCount: Ref.IntRef,
    failureDetails: MutableList<String>,
    pending: Ref.IntRef,
    replaceResultsForProvider: Boolean,
    manual: Boolean,
    context: Context,
    status: MutableState<String>
) {
    // A result tagged with an older selection epoch changes no counter, so it cannot end the count
    // for the current selection.
    if (!expectedEpoch.accepts(providerEpoch)) return
    if (replaceResultsForProvider) successes.element++ else failures.element++
    pending.element = (pending.element - 1).coerceAtLeast(0)
    if (pending.element > 0) return
    status.value = buildString {
        append("Guide loaded: ${successes.element} ok")
        if (failures.element > 0) append(", ${failures.element} failed")
        if (fallbackCount.element > 0) append(", ${fallbackCount.element} fallback")
        // Example: 3 ok, 1 failed, no fallback and one detail give "Guide loaded: 3 ok, 1 failed
        // (detail)".
        if (failureDetails.isNotEmpty()) append(" (${failureDetails.joinToString("; ")})")
    }
    if (manual) Log.i("DORVONO_TEST", "GUIDE_LOAD_DONE package=${context.packageName} status=${status.value}")
}
