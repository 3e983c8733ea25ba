/*
 * Calls the Xtream and Stalker clients directly against ProviderServer on a loopback port and
 * checks what they parse: catalog fields, stream URLs, short EPG windows, series episodes and the
 * Stalker stream command. The clients post their results to the main looper, so await idles
 * Robolectric's main looper until the callback fires. setUp starts the server and records its base
 * URL before each test, and tearDown stops it. One test serves a one-off panel on its own loopback
 * port instead, to check a plain-text title.
 */
package com.DORVONO.player

import android.os.Looper
import dorvono.server.ProviderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The provider clients' parsing and URL rules, against the stand-in provider server. */
@RunWith(RobolectricTestRunner::class)
class ProviderClientsTest {
    private var base = ""

    @Before
    fun setUp() {
        // start returns the port, and every URL in the tests is built from this base.
        base = "http://127.0.0.1:${ProviderServer.start()}"
    }

    @After
    fun tearDown() = ProviderServer.stop()

    /** Runs [call] and idles the main looper, where the clients post their results, until one arrives. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The loop ends at the first non-null result or after 10 seconds, whichever comes first.
        // On timeout the test fails with "no result".
        var result: T? = null
        call { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Idling the paused main looper runs the callbacks the clients posted; without it the
            // result would never be set.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: error("no result")
    }

    @Test
    fun xtreamCatalogShortEpgAndEpisodes() {
        val provider = ProviderConfig("x", "X", ProviderType.XTREAM, "$base/xtream", "demo", "demo-pass")
        // The callback's third argument is the channel list; the other arguments are ignored.
        val channels = await<List<TvChannel>> { done -> XtreamApi.loadLiveCatalog(provider) { _, _, list, _ -> done(list) } }
        val news = channels.first { it.id == "101" }
        // Channel 101 has group News, EPG id harbor.news, three catch-up days and the archive on.
        assertEquals(listOf("News", "harbor.news", "3", "true"), listOf(news.groupName, news.epgId, "${news.catchupDays}", "${news.archiveEnabled}"))
        // The live URL has the form base/xtream/live/username/password/stream id.
        assertEquals("$base/xtream/live/demo/demo-pass/101", news.streamUrl)

        // The titles arrive in Base64 and are read through the bounded reader; the first programme is on now.
        val programs = await<List<EpgProgram>> { done -> XtreamApi.getShortEpg(provider, news, 3) { _, list, _ -> done(list) } }
        assertEquals(3, programs.size)
        assertTrue(programs[0].startMillis <= System.currentTimeMillis() && System.currentTimeMillis() < programs[0].endMillis)
        assertTrue(programs.all { it.title in setOf("Morning Report", "World Desk", "Market Watch", "Weather Hour") })

        val episodes = await<List<SeriesEpisode>> { done -> XtreamApi.loadSeriesEpisodes(provider, "7001") { _, list, _ -> done(list) } }
        assertEquals(listOf("1:1", "1:2", "2:1", "2:2"), episodes.map { "${it.season}:${it.episode}" })
        // episodes[2] is season 2, episode 1; its URL runs through series/username/password and
        // ends in .mp4.
        assertEquals("$base/xtream/series/demo/demo-pass/70021.mp4", episodes[2].streamUrl)
    }

    @Test
    fun xtreamPlainTitleThatIsValidBase64StaysAsSent() {
        // A panel that sends its guide titles as plain text: "News" is valid Base64 too, of bytes that are no UTF-8.
        val now = System.currentTimeMillis() / 1000
        val panel = serveOnLoopback {
            """{"epg_listings":[{"title":"News","start_timestamp":"$now","stop_timestamp":"${now + 1800}"}]}""".toByteArray()
        }
        try {
            val provider = ProviderConfig("x", "X", ProviderType.XTREAM, "http://127.0.0.1:${panel.address.port}", "demo", "demo-pass")
            // The channel's streamUrl is empty here.
            val channel = TvChannel("x", "101", "Harbor News", "1", "News", streamUrl = "")
            val programs = await<List<EpgProgram>> { done -> XtreamApi.getShortEpg(provider, channel, 1) { _, list, _ -> done(list) } }
            assertEquals(listOf("News"), programs.map { it.title })
        } finally {
            // stop(0) closes the panel with no grace delay, and runs even when an assertion fails.
            panel.stop(0)
        }
    }

    @Test
    fun stalkerCatalogGuideAndStreamCommand() {
        // The MAC is given with no separators.
        val provider = ProviderConfig("s", "S", ProviderType.STALKER, "$base/c", macAddress = "001a79000001")
        val channels = await<List<TvChannel>> { done -> StalkerApi.loadLiveCatalog(provider) { _, _, list, _ -> done(list) } }
        // All six of the server's channels arrive.
        assertEquals(6, channels.size)
        val kids = channels.first { it.id == "301" }
        // The icon URL is resolved against the base URL.
        assertEquals(listOf("Kids", "$base/art/301.png", "true"), listOf(kids.groupName, kids.iconUrl, "${kids.archiveEnabled}"))

        val programs = await<List<EpgProgram>> { done -> StalkerApi.getShortEpg(provider, kids, 2) { _, list, _ -> done(list) } }
        assertEquals(2, programs.size)
        // Each programme spans 20 minutes, that is 1,200,000 ms.
        assertEquals(20 * 60_000L, programs[0].endMillis - programs[0].startMillis)

        // The "ffmpeg " command prefix is cut off, and the list's empty prefix doesn't keep the loop going.
        val url = await<String> { done -> StalkerApi.resolveStream(provider, kids) { _, resolved, _ -> done(resolved) } }
        assertEquals("$base/live/demo/demo-pass/301.ts", url)
    }
}
