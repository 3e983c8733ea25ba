/*
 * Plays live channels from a local provider through MainActivity and checks time-shift. A live
 * channel plays from a loopback relay URL whose matching .m3u8 playlist fills with segments. Pause
 * switches the player to that playlist, seeks stay inside it, and Go Live returns to the relay
 * URL. A non-TS stream plays directly, and going to the background stops the session. A RuleChain
 * fixes the setup order, and player state is read on the UI thread through the PlayerView found in
 * the window's view tree.
 */
package com.DORVONO.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** Time-shift of live TV from the app's start, against the stand-in provider server (an Xtream account). */
@RunWith(RobolectricTestRunner::class)
class TimeShiftTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val provider = StandInProvider()
    /**
     * Defines no after(), so the decoder and the saved settings stay in place after the test.
     */
    private val decoder = object : ExternalResource() {
        override fun before() {
            // Robolectric has no decoders; a pass-through H.264 decoder lets the player play the stand-in's video.
            val avc = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)
            // Declares one decoder that handles 1920x1080 H.264 at High profile, level 6.2, with
            // flexible YUV 4:2:0 output.
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel62
                        }))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
                ).build()
            )
            // Both buffers are 1 shl 20 = 1,048,576 bytes, and the lambda copies each input buffer
            // unchanged into the output.
            ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
            runBlocking {
                // The settings store outlives each test in this process: no test starts by auto-playing the last one's channel.
                AppPreferences.savePlayerSettings(context, PlayerSettings(rememberLastChannel = false))
            }
        }
    }
    private val compose = createAppComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(decoder).around(provider).around(compose)

    /**
     * Matches substrings, so "1  Harbor News" is also found inside a longer label; the default
     * timeout is 15,000 ms.
     */
    private fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun player(): Player {
        // Searches the view tree depth-first and returns the first PlayerView, or null when the
        // branch has none.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var player: Player? = null
        // Views are read on the UI thread; the !! fails the test when no PlayerView is attached.
        compose.runOnUiThread { player = find(compose.activity.window.decorView)!!.player }
        return player!!
    }

    private fun <T> onPlayer(read: Player.() -> T): T {
        val player = player()
        var value: T? = null
        compose.runOnUiThread { value = player.read() }
        // The cast is unchecked, so a null result passes through when T is nullable.
        return value as T
    }

    /**
     * With no media item, toString on the null URI gives the string "null".
     */
    private fun playingUri() = onPlayer { currentMediaItem?.localConfiguration?.uri.toString() }

    /** Plays Harbor News from the LIVE screen and returns the URL the player opened. */
    private fun playHarborNews(): String {
        compose.onNodeWithText("Live TV", ignoreCase = true).performClick()
        waitForText("Harbor News")
        compose.onNodeWithText("Harbor News").performClick()
        waitForText("1  Harbor News")
        // Waits until the transfer counter for key "p1::101" has counted bytes, so data is flowing
        // before the URI is read.
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::101") > 0 }
        return playingUri()
    }

    @Test
    fun aLiveChannelPlaysThroughTheLoopbackBufferWhichServesItsPlaylist() {
        val live = playHarborNews()
        // Expects a 32-hex-character path segment before live.ts; on a mismatch the message is the
        // URL itself.
        assertTrue(live, Regex("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{32}/live\\.ts").matches(live))
        val playlist = live.replace("live.ts", "live.m3u8")
        // Fetches the playlist over HTTP on every poll and waits up to 45,000 ms for at least
        // three entries named s<digits>.ts.
        compose.waitUntil(45_000) { Regex("s\\d+\\.ts").findAll(URL(playlist).readText()).count() >= 3 }
        waitForText("Buffered")
    }

    @Test
    fun pauseAndRewindPlayFromTheBufferAndGoLiveReturnsToTheRelay() {
        val live = playHarborNews()
        val playlist = live.replace("live.ts", "live.m3u8")
        compose.waitUntil(45_000) { Regex("s\\d+\\.ts").findAll(URL(playlist).readText()).count() >= 3 }
        // Pause hands the player over to the buffered playlist, then pauses it there.
        compose.onNodeWithText("Pause").performClick()
        waitForText("Play")
        assertEquals(playlist, playingUri())
        assertFalse(onPlayer { playWhenReady })
        // Seeks stay inside the buffered window: forward stops a second before its end.
        compose.onNodeWithText("+30s").performClick()
        compose.waitForIdle()
        val end = onPlayer { currentPosition }
        // Forward is clamped to one second before the end: with a 12,000 ms window, +30s lands on
        // 11,000 ms.
        assertEquals(onPlayer { duration } - 1_000L, end)
        compose.onNodeWithText("-30s").performClick()
        compose.waitForIdle()
        // Back from 11,000 ms gives maxOf(0, -19,000) = 0, so rewinding stops at the start of the
        // window.
        assertEquals(maxOf(0L, end - 30_000L), onPlayer { currentPosition })
        compose.onNodeWithText("Play").performClick()
        compose.waitUntil(10_000) { onPlayer { isPlaying } }
        assertEquals(playlist, playingUri())
        compose.onNodeWithText("Go Live").performClick()
        compose.waitForIdle()
        // Going live restores exactly the original relay URL.
        assertEquals(live, playingUri())
    }

    @Test
    fun aNonTsStreamPlaysWithoutASession() {
        // An M3U provider whose one channel is the stand-in's movie file (.mp4), not a raw TS live stream.
        val movie = "http://127.0.0.1:${provider.port}/movie/demo/demo-pass/5001.mp4"
        val list = serveOnLoopback { "#EXTM3U\n#EXTINF:-1 group-title=\"Films\",Harbor Film\n$movie\n".toByteArray() }
        // The active provider is saved first so it can be restored at the end.
        val active = runBlocking { ProviderStorage.getActiveProviderId(context) }
        runBlocking {
            ProviderStorage.saveProvider(context, ProviderConfig("m1", "Films", ProviderType.M3U, m3uUrl = "http://127.0.0.1:${list.address.port}/list.m3u"))
            ProviderStorage.setActiveProviderId(context, "m1")
        }
        // Recreating makes the app load the newly active M3U provider.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Live TV", ignoreCase = true).performClick()
        waitForText("Harbor Film")
        compose.onNodeWithText("Harbor Film").performClick()
        waitForText("1  Harbor Film")
        assertEquals(movie, playingUri())
        // No Go Live control appears because this stream opens no time-shift session.
        assertTrue(compose.onAllNodesWithText("Go Live").fetchSemanticsNodes().isEmpty())
        // stop(0) shuts the list server down without waiting for exchanges to finish.
        list.stop(0)
        // The next test starts with the stand-in provider again.
        runBlocking {
            ProviderStorage.deleteProvider(context, "m1")
            ProviderStorage.setActiveProviderId(context, active)
        }
    }

    @Test
    fun theBackgroundStopsTheSessionAndPausesThePlayer() {
        val live = playHarborNews()
        // Moving to CREATED stops the activity, as leaving for the background does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitForIdle()
        assertFalse(onPlayer { playWhenReady })
        assertEquals(0f, onPlayer { volume })
        // Once the session is stopped, fetching its playlist throws, so runCatching reports a
        // failure.
        assertTrue(runCatching { URL(live.replace("live.ts", "live.m3u8")).readText() }.isFailure)
    }
}
