/*
 * Drives the app's Compose UI under Robolectric through the MOVIES and SERIES screens and the
 * player they open, against the server that the StandInProvider rule runs. The RuleChain makes the
 * provider the outer rule, so it is set up before the compose rule and its activity and torn down
 * after them. Loading and playback run asynchronously, so every step waits for text to appear
 * before acting. The player is paused right after it opens so its position line stays readable.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MOVIES and SERIES from HOME against the stand-in Xtream server, and the single player they open. */
@RunWith(RobolectricTestRunner::class)
class VodPlaybackTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAppComposeRule<MainActivity>()

    private val provider = StandInProvider(id = "vod")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(provider).around(compose)

    /**
     * Polls for up to 60 s until some node has the text. fetchSemanticsNodes on the whole set does
     * not fail when nothing or several nodes match, unlike a single-node lookup.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openFromHome(tile: String) {
        // Scrolls the home screen until the tile is in the tree first, since a tile out of view
        // may have no node to click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(tile))
        compose.onNodeWithText(tile).performClick()
    }

    /** Pauses at once, so the controls stay up while the test reads them. */
    private fun pause() {
        waitForText("Pause")
        compose.onNodeWithText("Pause").performClick()
    }

    /**
     * Goes through the activity's OnBackPressedDispatcher on its own thread, so the app's back
     * handlers run as they would for a back key.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun moviesByCategoryPlayAndResumeWhereLeft() {
        openFromHome("Movies")
        waitForText("Drama (2)")
        // fetchSemanticsNode fails the test when no node or several nodes match, so this asserts
        // that Winter Roads is listed without clicking it.
        compose.onNodeWithText("Winter Roads").fetchSemanticsNode()
        compose.onNodeWithText("Comedy (1)").performClick()
        waitForText("Soup of the Day")
        compose.onNodeWithText("Drama (2)").performClick()
        waitForText("The Quiet Harbor")
        compose.onNodeWithText("The Quiet Harbor").performClick()
        pause()
        // The duration comes from the stream the stand-in serves at the movie's URL (150 s of MPEG-TS).
        waitForText("0:00 / 2:", substring = true)
        // Forward is found in the unmerged tree, where it is a node of its own, and tapped by
        // touch input. The position then reads 0:30, so one press moves 30 seconds.
        compose.onNodeWithText("Forward", useUnmergedTree = true).performTouchInput { click() }
        waitForText("0:30 / 2:", substring = true)
        back()
        waitForText("Drama (2)")
        val key = "vod:MOVIE:5001"
        // The resume position may be saved only after the player closes, so poll until it is
        // positive before checking the exact value.
        compose.waitUntil(10_000) { runBlocking { AppPreferences.loadPlaybackResumePosition(context, key) } > 0L }
        // 30_000 ms matches the 0:30 the paused player showed when it was left.
        assertEquals(30_000L, runBlocking { AppPreferences.loadPlaybackResumePosition(context, key) })
        // Several nodes can carry the title, so the clickable one is chosen. Reopening the movie
        // must start at the saved 0:30 rather than 0:00.
        compose.onNode(hasText("The Quiet Harbor") and hasClickAction()).performClick()
        pause()
        waitForText("0:30 / 2:", substring = true)
    }

    @Test
    fun seriesListsEpisodesBySeasonAndAnEpisodePlays() {
        openFromHome("Series")
        waitForText("Fog Island")
        compose.onNodeWithText("Fog Island").performClick()
        waitForText("Arrival")
        compose.onNodeWithText("The Ferry").fetchSemanticsNode()
        compose.onNodeWithText("Season 2").performClick()
        waitForText("Low Tide")
        compose.onNodeWithText("Low Tide").performClick()
        pause()
        // The title line joins series name, season, episode number and episode title, separated by
        // two spaces.
        waitForText("Fog Island  S2 E1  Low Tide")
        // A duration starting "0:5" means this episode runs under a minute, unlike the 2-minute
        // movie.
        waitForText("0:00 / 0:5", substring = true)
        // The first back returns to the episode list, where Lanterns shows. The second returns to
        // the series categories.
        back()
        waitForText("Lanterns")
        back()
        waitForText("Mystery (1)")
    }

    /**
     * Robolectric's television qualifier gives the app a TV configuration, in which the home tile
     * is found as MOVIES.
     */
    @Test
    @Config(qualifiers = "television")
    fun movieWithoutDetailsKeepsTheGrid() {
        openFromHome("MOVIES")
        waitForText("Winter Roads")
        // With the server gone the details request fails: the header shows the title alone.
        ProviderServer.stop()
        // Focus is given through the semantics action rather than a click, while the server is
        // already down.
        compose.onNodeWithText("Winter Roads").performSemanticsAction(SemanticsActions.RequestFocus)
        compose.waitForIdle()
        // Idle, sleep and idle again give any result of the failed details request time to reach
        // the screen before the checks.
        Thread.sleep(500)
        compose.waitForIdle()
        // The grid still shows another movie, and no plot text beginning "Two brothers" appears
        // anywhere.
        compose.onNodeWithText("The Quiet Harbor").fetchSemanticsNode()
        compose.onAllNodesWithText("Two brothers", substring = true).assertCountEquals(0)
    }
}
