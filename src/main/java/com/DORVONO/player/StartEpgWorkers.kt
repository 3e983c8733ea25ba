/*
 * Launches two coroutines in the receiver scope, each running its own GuideEpgLoop built from the
 * same channels, queue, state maps, sets and provider state, so the loops share all queued work
 * and cache bookkeeping. The call returns at once without waiting for them, and the loops are
 * cancelled along with the scope.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Launches two background workers that process the queued EPG work.
 */
internal fun CoroutineScope.startEpgWorkers(
    epgWake: Channel<Unit>,
    epgWork: GuideEpgWork<Pair<ProviderConfig, TvChannel>>,
    epgLoadingKeys: SnapshotStateMap<String, Unit>,
    epgRowStates: SnapshotStateMap<String, GuideFetchState>,
    epgDiskKeys: MutableSet<String>,
    epgFetchRecords: MutableMap<String, GuideFetchRecord>,
    dirtyGuideKeys: MutableSet<String>,
    dirtyGuideSignals: Channel<Unit>,
    outcomeDirty: MutableSet<String>,
    outcomeSignals: Channel<Unit>,
    currentEpgProviders: State<List<ProviderConfig>>,
    guideViewingNow: State<Boolean>,
    context: Context,
    memoryEpgOrder: LinkedHashSet<String>,
    xtreamEpg: SnapshotStateMap<String, List<EpgProgram>>,
) {
    // The repeat count sets how many loops draw from the one work queue and wake channel.
    repeat(2) {
        launch {
            GuideEpgLoop(
                epgWake, epgWork, epgLoadingKeys, epgRowStates, epgDiskKeys,
                epgFetchRecords, dirtyGuideKeys, dirtyGuideSignals, outcomeDirty,
                outcomeSignals, currentEpgProviders, guideViewingNow, context,
                memoryEpgOrder, xtreamEpg,
            ).run()
        }
    }
}
