/*
 * Tests EPG refresh in two ways. The first serves XMLTV and a malformed feed from a local
 * HttpServer, saves two M3U providers pointing at them along with cached catalogs, and sends a
 * boot broadcast. It expects a periodic, persisted job, runs the job service by hand, and checks
 * that the good provider's cache was filled while the bad one kept its old programme and has no
 * refresh time. The second runs GuideEpgLoop once for a channel whose provider was never stored
 * and expects its guide row to hold no state.
 */
package com.DORVONO.player

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import dorvono.keystore.AndroidKeyStoreProvider
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class EpgRefreshTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address; the server
     * is stopped after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    /** Serves one XMLTV document with a programme on air now, and a body that is no XMLTV at all. */
    private fun serve(now: Long) {
        // XMLTV times are written as yyyyMMddHHmmss followed by a zone offset; formatting in UTC
        // makes that offset +0000.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The programme runs from ten minutes before now (600 000 ms) to fifty minutes after (3
        // 000 000 ms), so a load at now finds it on air.
        val xml = """<?xml version="1.0"?><tv><channel id="news.one"><display-name>News One</display-name></channel>
            <programme channel="news.one" start="${fmt.format(Date(now - 600_000))}" stop="${fmt.format(Date(now + 3_000_000))}"><title>Morning News</title></programme></tv>"""
        server.createContext("/epg.xml") { ex -> val b = xml.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        // The bad body starts with an M3U header and breaks off inside a programme tag, so it
        // cannot parse as XMLTV.
        server.createContext("/bad.xml") { ex -> val b = "#EXTM3U\n<tv><programme".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
    }

    @Test
    fun bootSchedulesRefreshJobThatFillsTheCacheAndABadFeedKeepsIt() {
        AndroidKeyStoreProvider.install()
        val now = System.currentTimeMillis()
        serve(now)
        val base = "http://127.0.0.1:${server.address.port}"
        val (good, bad) = runBlocking {
            // The returned configs supply the ids that the catalog and EPG caches are keyed by.
            ProviderStorage.saveProvider(context, ProviderConfig("", "Good", ProviderType.M3U, m3uUrl = "$base/list.m3u", epgUrl = "$base/epg.xml")) to
                ProviderStorage.saveProvider(context, ProviderConfig("", "Bad", ProviderType.M3U, m3uUrl = "$base/list.m3u", epgUrl = "$base/bad.xml"))
        }
        val goodChannel = TvChannel(good.id, "1", "News One", "g", "News", streamUrl = "$base/1.ts", epgId = "news.one")
        val badChannel = TvChannel(bad.id, "1", "News One", "g", "News", streamUrl = "$base/1.ts", epgId = "news.one")
        // Both catalogs hold the same channel with the epg id news.one, so the two providers
        // differ only in their EPG URL.
        CatalogCache.save(context, good, listOf(TvCategory("g", "News")), listOf(goodChannel))
        CatalogCache.save(context, bad, listOf(TvCategory("g", "News")), listOf(badChannel))
        // Kept Show runs from one minute before now to one hour after, so it is current when
        // loaded at now.
        val kept = EpgProgram(badChannel.key, "Kept Show", "", now - 60_000, now + 3_600_000)
        EpgCache.replaceChannel(context, bad.id, badChannel.key, listOf(kept), now)

        // Idling the main looper lets the boot receiver run and schedule the job before it is
        // looked up.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(1146505254)
        assertNotNull(job)
        assertEquals(EpgRefreshJobService::class.java.name, job!!.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)

        // The scheduler itself never runs jobs here: the job's service is started as the system would.
        val service = Robolectric.setupService(EpgRefreshJobService::class.java)
        // onStartJob returning true means the work goes on in the background, so the loop below
        // waits for jobFinished.
        assertTrue(service.onStartJob(jobParameters()))
        val shadow = shadowOf(service) as ShadowJobService
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds, idling the main looper so that posts from the worker are
        // delivered.
        while (!shadow.isJobFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(shadow.isJobFinished)
        assertEquals(listOf("Morning News"), EpgCache.loadChannel(context, good.id, goodChannel.key, now).map { it.title })
        assertTrue(EpgCache.lastRefresh(context, good.id) > 0L)
        // The failed parse leaves the bad provider's earlier programme in place and its refresh
        // time at zero.
        assertEquals(listOf("Kept Show"), EpgCache.loadChannel(context, bad.id, badChannel.key, now).map { it.title })
        assertEquals(0L, EpgCache.lastRefresh(context, bad.id))
    }

    @Test
    fun guideRowOfARemovedProviderDoesNotStayLoading() {
        val provider = ProviderConfig("gone", "Gone", ProviderType.M3U)
        val channel = TvChannel("gone", "1", "One", "g", "G", streamUrl = "")
        // Conflated, so the single send wakes the loop once; closing the channel afterwards lets
        // run() return after that pass.
        val wake = Channel<Unit>(Channel.CONFLATED)
        val work = GuideEpgWork<Pair<ProviderConfig, TvChannel>>()
        val rowStates = mutableStateMapOf<String, GuideFetchState>()
        val loop = GuideEpgLoop(
            wake, work, mutableStateMapOf(), rowStates, mutableSetOf(), mutableMapOf(), mutableSetOf(), Channel(),
            mutableSetOf(), Channel(), mutableStateOf(emptyList()), mutableStateOf(false), context, LinkedHashSet(),
            mutableStateMapOf()
        )
        // Offered as visible so the loop takes it up; the provider called gone is never saved in
        // this test.
        work.offer(channel.key, provider to channel, visible = true)
        wake.trySend(Unit)
        wake.close()
        runBlocking { loop.run() }
        // The row ends with no entry at all rather than a loading state.
        assertEquals(null, rowStates[channel.key])
    }

    /** JobParameters has no public constructor: the widest hidden one is filled with empty values. */
    private fun jobParameters(): JobParameters {
        // Takes the constructor with the most parameters and fills it: int slots get the job id,
        // booleans false, longs zero and every object null.
        val ctor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        // The constructor is hidden, so it must be made accessible before newInstance can call it.
        ctor.isAccessible = true
        val args = ctor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> 1146505254
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray()) as JobParameters
    }
}
