/*
 * Obtains Internet time for the app's clock: sync starts a background thread that queries the
 * endpoints in order, reading each response's Date header plus half the measured round trip.
 * Sampling stops once two readings agree within two minutes. chooseSample then averages an
 * agreeing pair, DORVONOClock.syncTo receives the result, and the outcome is posted to the
 * callback on the main thread.
 */
package com.DORVONO.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

object TrustedNetworkClock {
    private val endpoints = listOf(
        "https://www.google.com/generate_204",
        "https://www.cloudflare.com/",
        "https://www.microsoft.com/"
    )

    /**
     * Returns at once; the callback runs later on the main looper, and by default the result is
     * ignored.
     */
    fun sync(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        Thread { syncInBackground(onResult) }.start()
    }

    private fun syncInBackground(onResult: (Boolean, String) -> Unit) {
        val samples = mutableListOf<Long>()
        for (endpoint in endpoints) {
            val sampleEpoch = requestHttpDate(endpoint)
            if (sampleEpoch > 0L) samples += sampleEpoch
            // Stop early once any two samples agree within two minutes
            if (samples.size >= 2 && samples.indices.any { i -> (i + 1 until samples.size).any { j -> abs(samples[i] - samples[j]) <= 120_000L } }) {
                break
            }
        }
        val chosenEpoch = chooseSample(samples)
        // Short-circuiting keeps syncTo from being called when no sample was chosen, so synced is
        // then false.
        val synced = chosenEpoch > 0L && DORVONOClock.syncTo(chosenEpoch, true)
        Handler(Looper.getMainLooper()).post {
            onResult(synced, if (synced) "Guide clock synchronized from Internet time" else "Internet time unavailable; using TV/device clock")
        }
    }

    private fun chooseSample(samples: List<Long>): Long {
        if (samples.isEmpty()) return 0L
        if (samples.size == 1) return samples.first().takeIf { it.isSaneEpoch() } ?: 0L

        val a = samples[0]
        val b = samples[1]
        if (!a.isSaneEpoch() || !b.isSaneEpoch()) return 0L
        // Halving each value before adding keeps the sum in Long range; a=1_800_000_000_000 and
        // b=1_800_000_060_000 differ by 60_000 and give 1_800_000_030_000.
        if (abs(a - b) <= 120_000L) return (a / 2L) + (b / 2L)

        // Only the first three samples count; two disagreeing samples with no third yield no time.
        val c = samples.getOrNull(2) ?: return 0L
        if (!c.isSaneEpoch()) return 0L
        return when {
            abs(a - c) <= 120_000L -> (a / 2L) + (c / 2L)
            abs(b - c) <= 120_000L -> (b / 2L) + (c / 2L)
            else -> 0L
        }
    }

    private fun requestHttpDate(endpoint: String): Long {
        return try {
            val started = SystemClock.elapsedRealtime()
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_500
                readTimeout = 2_500
                instanceFollowRedirects = true
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("User-Agent", "DORVONO/1.0")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                // Reading responseCode sends the request, so the headers can be read on the next
                // line.
                connection.responseCode
                val serverEpoch = connection.getHeaderFieldDate("Date", 0L)
                val round = (SystemClock.elapsedRealtime() - started).coerceAtLeast(0L)
                // Half the round trip estimates the time since the server stamped the header; a
                // missing or unparsable Date gives 0.
                if (serverEpoch > 0L) serverEpoch + (round / 2L) else 0L
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun Long.isSaneEpoch(): Boolean {
        val min = 1_704_067_200_000L // 2024-01-01 UTC
        val max = 4_102_444_800_000L // 2100-01-01 UTC
        return this in min..max
    }
}
