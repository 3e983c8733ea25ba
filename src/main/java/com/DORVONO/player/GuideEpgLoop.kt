package com.DORVONO.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * The guide's one-at-a-time EPG fetch loop: on every wake it drains the queued
 * targets, loads each row's cached guide data from disk, fetches from the
 * provider when the cache isn't fresh, and records the outcome.
 *
 * Every mutable state map this loop reads/writes is passed in as a reference,
 * so callers observe the same snapshot state the loop updates.
 */
internal class GuideEpgLoop(
    private val epgWake: Channel<Unit>,
    private val epgWork: GuideEpgWork<Pair<ProviderConfig, TvChannel>>,
    private val epgLoadingKeys: SnapshotStateMap<String, Unit>,
    private val epgRowStates: SnapshotStateMap<String, GuideFetchState>,
    private val epgDiskKeys: MutableSet<String>,
    private val epgFetchRecords: MutableMap<String, GuideFetchRecord>,
    private val dirtyGuideKeys: MutableSet<String>,
    private val dirtyGuideSignals: Channel<Unit>,
    private val outcomeDirty: MutableSet<String>,
    private val outcomeSignals: Channel<Unit>,
    private val currentEpgProviders: State<List<ProviderConfig>>,
    private val guideViewingNow: State<Boolean>,
    private val context: Context,
    private val memoryEpgOrder: LinkedHashSet<String>,
    private val xtreamEpg: SnapshotStateMap<String, List<EpgProgram>>,
) {
    suspend fun run() {
        for (ignored in epgWake) {
            while (true) {
                // take() returns null once the queue is empty, which ends this drain and waits for
                // the next wake.
                val (key, target) = epgWork.take() ?: break
                val (provider, channel) = target
                // Set before the fetch and cleared in finally, so a key is marked loading only
                // while its load is in progress.
                epgLoadingKeys[key] = Unit
                val priorState = epgRowStates[key]
                epgRowStates[key] = GuideFetchState.LOADING
                try {
                    loadGuide(key, provider, channel)
                } catch (error: Exception) {
                    // Cancellation is rethrown so the loop stops, instead of the row being
                    // recorded as FAILED.
                    if (error is CancellationException) throw error
                    epgRowStates[key] = GuideFetchState.FAILED
                    epgFetchRecords[key] = GuideFetchRecord(DORVONOClock.nowMillis(), GuideFetchState.FAILED)
                    Log.i("DORVONO_TEST", "GUIDE_EPG_FAILURE key=$key type=${error::class.java.simpleName}")
                } finally {
                    epgLoadingKeys.remove(key)
                    // A load that returned early leaves the row as it was before, not LOADING.
                    if (epgRowStates[key] == GuideFetchState.LOADING) {
                        if (priorState == null) epgRowStates.remove(key) else epgRowStates[key] = priorState
                    }
                    // In finally, so it runs on every exit path: early returns, failures and
                    // cancellation.
                    epgWork.finish(key)
                    // Keep both maps bounded, dropping the oldest keys first.
                    while (epgFetchRecords.size > 256) {
                        val oldest = epgFetchRecords.keys.first()
                        epgFetchRecords.remove(oldest)
                        // The disk key is dropped with its record so the set cannot grow past the
                        // records.
                        epgDiskKeys.remove(oldest)
                    }
                    while (epgRowStates.size > 256) epgRowStates.remove(epgRowStates.keys.first())
                    // Wake the loop again after every finished target.
                    epgWake.trySend(Unit)
                }
            }
        }
    }

    private suspend fun loadGuide(key: String, provider: ProviderConfig, channel: TvChannel) {
        // Targets whose provider was removed after queuing are dropped without a fetch.
        if (provider !in currentEpgProviders.value) return
        // Skip the fetch while guideViewingNow is set.
        if (guideViewingNow.value) return

        val nowMillis = DORVONOClock.nowMillis()
        val cachedEpg = withContext(Dispatchers.IO) { loadCachedEpgAction(context, provider, key, nowMillis) }
        // Cached programs are published before the freshness check, so the row has data while a
        // fetch runs.
        if (cachedEpg.isNotEmpty()) {
            epgDiskKeys += key
            publishEpg(memoryEpgOrder, xtreamEpg, key, cachedEpg)
        }

        val previous = withContext(Dispatchers.IO) { loadEpgRecord(context, provider, key) }
        Log.i("DORVONO_TEST", "GUIDE_EPG_CACHE key=$key programs=${cachedEpg.size} usable=${guideProgramsAvailable(cachedEpg, nowMillis)} reason=${guideFetchCacheReason(previous, guideProgramsAvailable(cachedEpg, nowMillis), nowMillis)}")
        if (guideFetchFresh(previous, guideProgramsAvailable(cachedEpg, nowMillis), nowMillis)) {
            epgFetchRecords[key] = previous!!
            epgRowStates[key] = previous.state
            return
        }
        Log.i("DORVONO_TEST", "GUIDE_EPG_FETCH key=$key")

        // The callback must call resume exactly once: a second resume throws, and no call leaves
        // this load suspended.
        val outcome = suspendCoroutine<Pair<Boolean, List<EpgProgram>>> { continuation ->
            val guideCallback: (Boolean, List<EpgProgram>, String) -> Unit = { success, programs, _ ->
                continuation.resume(success to programs)
            }
            when (provider.type) {
                ProviderType.XTREAM -> XtreamApi.getShortEpg(provider, channel, 36, guideCallback)
                // M3U has no short-EPG request here; it counts as a successful empty fetch and
                // ends as EMPTY.
                ProviderType.M3U -> guideCallback(true, emptyList(), "")
                ProviderType.STALKER -> StalkerApi.getShortEpg(provider, channel, 36, guideCallback)
            }
        }

        // Re-check the provider: it may have been removed while the request was in flight.
        if (provider !in currentEpgProviders.value) return
        val completedMillis = DORVONOClock.nowMillis()
        // Failure wins first; then usable programs give READY, non-empty but unusable ones STALE,
        // and none EMPTY.
        val state =
            when {
                !outcome.first -> GuideFetchState.FAILED
                guideProgramsAvailable(outcome.second, completedMillis) -> GuideFetchState.READY
                outcome.second.isNotEmpty() -> GuideFetchState.STALE
                else -> GuideFetchState.EMPTY
            }
        // This can publish programs even when the fetch failed or returned nothing.
        val retainedEpg = keepUsableGuide(cachedEpg, outcome.second, completedMillis)
        if (retainedEpg.isNotEmpty()) {
            epgDiskKeys += key
            publishEpg(memoryEpgOrder, xtreamEpg, key, retainedEpg)
        }
        val record = GuideFetchRecord(completedMillis, state)
        withContext(Dispatchers.IO) { persistEpgAction(outcome, outcome.second, completedMillis, context, provider, key, record) }
        // A successful fetch with usable programs marks the provider's guide dirty.
        if (outcome.first && guideProgramsAvailable(outcome.second, completedMillis)) {
            dirtyGuideKeys += provider.id
            dirtyGuideSignals.trySend(Unit)
        }
        // Every completed fetch marks the provider's outcome dirty.
        outcomeDirty.add(provider.id)
        outcomeSignals.trySend(Unit)
        // The in-memory record and row state are set only after the result is persisted.
        epgFetchRecords[key] = record
        epgRowStates[key] = state
        Log.i("DORVONO_TEST", "GUIDE_EPG_RESULT key=$key success=${outcome.first} programs=${outcome.second.size} state=${state} cachedKept=${retainedEpg.size}")
    }
}
