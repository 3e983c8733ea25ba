/*
 * Matches XMLTV guide programmes to a provider's channels off the main thread, then on the main
 * thread publishes them and settles one pending guide job. Each channel is looked up by exact EPG
 * id, exact name, then the lowercase forms of both. If the selection epoch no longer accepts this
 * provider epoch, nothing is published or counted.
 */
package com.DORVONO.player

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun loadXmlEpgPrograms(
    data: Map<String, List<EpgProgram>>,
    providerChannels: List<TvChannel>,
    resolveStartedNanos: Long,
    selectionEpoch: SelectionEpoch,
    providerEpoch: Long,
    context: Context,
    providerId: String,
    scope: CoroutineScope,
    memoryEpgOrder: LinkedHashSet<String>,
    xtreamEpg: SnapshotStateMap<String, List<EpgProgram>>,
    successes: Ref.IntRef,
    failures: Ref.IntRef,
    fallbacks: Ref.IntRef,
    failureDetails: MutableList<String>,
    pending: Ref.IntRef,
    manual: Boolean,
    epgStatusState: MutableState<String>
) {
    // Doubling the capacity keeps the map under the default load factor, so filling it never
    // rehashes.
    val caseInsensitiveProgrammes = HashMap<String, List<EpgProgram>>(data.size * 2)

    // When keys differ only by case, such as "BBC1" and "bbc1", the first one in the map's
    // iteration order wins.
    data.forEach { (key, programs) ->
        caseInsensitiveProgrammes.putIfAbsent(key.lowercase(), programs)
    }

    // Expose only real guide matches (by EPG id or name, exact first, then case-insensitive);
    // channels without a match are left out.
    val resolvedPrograms = LinkedHashMap<String, List<EpgProgram>>(providerChannels.size)

    providerChannels.forEach { channel ->
        val resolved = data[channel.epgId]
            ?: data[channel.name]
            ?: caseInsensitiveProgrammes[channel.epgId.lowercase()]
            ?: caseInsensitiveProgrammes[channel.name.lowercase()]
            ?: emptyList()

        // A guide that matched but holds no programmes is skipped too, so the channel stays
        // unpublished.
        if (resolved.isNotEmpty()) resolvedPrograms[channel.key] = resolved
    }

    // Measured before switching to Main, so the logged time leaves out the wait for the main
    // thread.
    val resolveElapsedMillis = (System.nanoTime() - resolveStartedNanos) / 1_000_000L
    withContext(Dispatchers.Main) {
        // Generation/current-provider guard: drop results of a provider selection that is no longer current.
        if (!selectionEpoch.accepts(providerEpoch)) return@withContext

        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.i(
                "DORVONO_PERF",
                "XMLTV_RESOLVE provider=$providerId guideIds=${data.size} channels=${providerChannels.size} resolved=${resolvedPrograms.size} elapsedMs=$resolveElapsedMillis thread=background"
            )
        }

        if (resolvedPrograms.isNotEmpty()) {
            resolvedPrograms.forEach { (channelKey, programs) -> publishEpg(memoryEpgOrder, xtreamEpg, channelKey, programs) }
            // The cache write runs on IO and is not awaited, so completeOne below can run before
            // it finishes.
            scope.launch(Dispatchers.IO) {
                EpgCache.replaceProvider(context, providerId, resolvedPrograms, DORVONOClock.nowMillis())
            }
        }

        // Called even when no channel resolved, so an empty result still completes this job.
        completeOne(
            expectedEpoch = selectionEpoch,
            providerEpoch = providerEpoch,
            successes = successes,
            failures = failures,
            fallbackCount = fallbacks,
            failureDetails = failureDetails,
            pending = pending,
            replaceResultsForProvider = true,
            manual = manual,
            context = context,
            status = epgStatusState
        )
    }
}
