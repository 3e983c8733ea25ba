package com.DORVONO.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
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

    private val server = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreProvider.install()
            val port = ProviderServer.start()
            runBlocking {
                ProviderStorage.saveProvider(
                    context,
                    ProviderConfig("p1", "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port", "demo", "demo-pass")
                )
            }
        }

        override fun after() = ProviderServer.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun waitForText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun player(): Player {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var player: Player? = null
        compose.runOnUiThread { player = find(compose.activity.window.decorView)!!.player }
        return player!!
    }

    private fun <T> onPlayer(read: Player.() -> T): T {
        val player = player()
        var value: T? = null
        compose.runOnUiThread { value = player.read() }
        return value as T
    }

    private fun playingUri() = onPlayer { currentMediaItem?.localConfiguration?.uri.toString() }

    /** Plays Harbor News from the LIVE screen and returns the URL the player opened. */
    private fun playHarborNews(): String {
        compose.onNodeWithText("Live TV", ignoreCase = true).performClick()
        waitForText("Harbor News")
        compose.onNodeWithText("Harbor News").performClick()
        waitForText("1  Harbor News")
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::101") > 0 }
        return playingUri()
    }

    @Test
    fun aLiveChannelPlaysThroughTheLoopbackBufferWhichServesItsPlaylist() {
        val live = playHarborNews()
        assertTrue(live, Regex("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{32}/live\\.ts").matches(live))
        val playlist = live.replace("live.ts", "live.m3u8")
        compose.waitUntil(45_000) { Regex("s\\d+\\.ts").findAll(URL(playlist).readText()).count() >= 3 }
        waitForText("Buffered")
    }

    @Test
    fun theBackgroundStopsTheSessionAndPausesThePlayer() {
        val live = playHarborNews()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitForIdle()
        assertFalse(onPlayer { playWhenReady })
        assertEquals(0f, onPlayer { volume })
        assertTrue(runCatching { URL(live.replace("live.ts", "live.m3u8")).readText() }.isFailure)
    }
}
