/*
 * Runs as a scheduled background job that refreshes cached program guides for enabled providers.
 * onStartJob launches one coroutine on an IO scope, and that coroutine waits for a network clock
 * sync and then reads the current time once. For each enabled provider whose guide is stale, it
 * loads the channel catalog and hands it to GuidePrefetch. The scope and coroutine are held in
 * fields so onStopJob can cancel them.
 */
package com.DORVONO.player

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EpgRefreshJobService : JobService() {
    private var jobScope: CoroutineScope? = null
    private var runningJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        jobScope = scope
        runningJob = scope.launch {
            // Suspends until the sync callback fires; the returned flag is ignored, so the loop
            // runs whether or not the sync succeeded.
            syncTrustedClock()
            val nowMillis = DORVONOClock.nowMillis()
            ProviderStorage.loadProviders(applicationContext)
                .filter(ProviderConfig::enabled)
                .forEach { provider ->
                    val lastRefresh = EpgCache.lastRefresh(applicationContext, provider.id)
                    // A missing timestamp (0) or one later than now counts as infinitely old,
                    // which forces a refresh. For example, now 100,000,000 and last 30,000,000
                    // give an age of 70,000,000, and that passes the 64,800,000 threshold.
                    val age = if (lastRefresh > 0L && nowMillis >= lastRefresh) nowMillis - lastRefresh else Long.MAX_VALUE
                    // Refresh only when the cached guide is at least 18 hours old
                    if (age >= 64_800_000L) {
                        refreshProvider(provider, nowMillis)
                    }
                }
            // false tells the scheduler not to reschedule this run as a retry.
            jobFinished(params, false)
            scope.cancel()
            jobScope = null
            runningJob = null
        }
        // true because the work continues on the coroutine after this returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runningJob?.cancel()
        jobScope?.cancel()
        runningJob = null
        jobScope = null
        // true asks the scheduler to reschedule the interrupted job.
        return true
    }

    private suspend fun syncTrustedClock(): Boolean = suspendCoroutine { continuation ->
        TrustedNetworkClock.sync { trusted, _ -> continuation.resume(trusted) }
    }

    private suspend fun refreshProvider(provider: ProviderConfig, nowMillis: Long): Boolean {
        // A provider with no cached catalog or no channels is skipped.
        val catalog = CatalogCache.load(applicationContext, provider, nowMillis) ?: return false
        if (catalog.channels.isEmpty()) return false
        // The progress callback is a no-op; only the success flag is returned.
        return GuidePrefetch.refresh(applicationContext, provider, catalog) { _, _ -> }.success
    }

    /**
     * Xtream builds an XMLTV URL, and Stalker uses the configured URL. M3U falls back to the URL
     * found in the playlist, or to an empty string if the load fails.
     */
    private suspend fun resolveEpgUrl(provider: ProviderConfig): String {
        return when (provider.type) {
            ProviderType.XTREAM -> XtreamApi.buildXmlTvUrl(provider)
            ProviderType.STALKER -> provider.epgUrl
            ProviderType.M3U -> provider.epgUrl.ifBlank {
                suspendCoroutine { continuation ->
                    M3uApi.loadPlaylist(
                        provider.id,
                        provider.m3uUrl,
                    ) { success, result, _ ->
                        continuation.resume(if (success) result.discoveredEpgUrl else "")
                    }
                }
            }
        }.trim()
    }

    /**
     * Yields null both when the load fails and when it returns no channels.
     */
    private suspend fun loadXmlTv(url: String): Map<String, List<EpgProgram>>? = suspendCoroutine { continuation ->
        XmlTvApi.load(url) { success, result, _ ->
            continuation.resume(if (!success || result.isEmpty()) null else result)
        }
    }
}
