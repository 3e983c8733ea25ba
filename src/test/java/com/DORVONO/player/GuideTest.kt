/*
 * Drives the app's guide and My List through the Compose test rule against a StandInProvider
 * server serving an Xtream account under /xtream, plus one plain coroutine test of the rail's
 * preview signals. GuideTestBase owns the rule chain, so the server is up before the activity
 * launches and is stopped only after it closes. It also supplies the regex waits, a rail
 * long-press helper and a D-pad key helper that every subclass reuses. Each subclass holds a
 * single test and picks its layout through a Robolectric qualifier: a narrow 480×900 dp screen
 * that uses the "Guide" entry, or a 1280×720 television that uses "GUIDE". Only the group and
 * reorder tests pass premium = true to the server.
 */
package com.DORVONO.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The guide and My List from the app's start, against the stand-in provider server (an Xtream account).
 * One test per class: each class runs in its own JVM, so no app singleton outlives its application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GuideTestBase(premium: Boolean = false) {
    /**
     * A getter, so every access goes through ApplicationProvider and names the application of the
     * test that is running now.
     */
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Matches any of the four programme titles that the Harbor News rows can show. It carries no
     * anchors, because the catch-up test embeds its pattern inside a larger anchored regex.
     */
    protected val harborShows = Regex("Morning Report|World Desk|Market Watch|Weather Hour")

    /**
     * This is built before the rule chain below, which starts it ahead of the compose rule and
     * stops it after that rule.
     */
    private val server = StandInProvider(path = "/xtream", premium = premium)
    /**
     * Launches MainActivity as the app's start. Tests reach the activity, its scenario and the
     * main clock through this rule.
     */
    protected val compose = createAppComposeRule<MainActivity>()

    /**
     * The outer rule runs first: the server is listening before compose launches the activity, and
     * it closes only after the activity has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Polls for up to 20 seconds until at least one node's text contains a match of the pattern.
     * On timeout waitUntil fails the test instead of returning.
     */
    protected fun waitFor(pattern: Regex) = compose.waitUntil(20_000) {
        compose.onAllNodes(matching(pattern)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unlike hasText, this matches by regex. A node qualifies when any of its Text entries
     * contains a match, so "Harbor News" also finds "1  Harbor News". A node with no Text gives an
     * empty list and never matches. The pattern's source becomes the matcher's description in
     * failure output.
     */
    protected fun matching(pattern: Regex) = SemanticsMatcher(pattern.pattern) { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.containsMatchIn(it.text) }
    }

    /** Opens GUIDE on TV and the rail's menu of [category] (a long press). */
    protected fun openRailMenu(category: String) {
        // The upper-case GUIDE label is the one the television tests click; the narrow-screen
        // tests click "Guide".
        compose.onNodeWithText("GUIDE").performClick()
        // Category labels carry their channel count, for example "News (2)", and appear only once
        // the catalog has loaded, hence the wait before the long press.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(category)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(category)).performTouchInput { longClick() }
    }

    /**
     * Sends a full press, ACTION_DOWN then ACTION_UP, on the UI thread. It then waits for idle so
     * the next assertion sees the key's effect.
     */
    protected fun key(code: Int) {
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }
}

class GuideProgrammesTest : GuideTestBase() {
    /**
     * At 480 by 900 dp the narrow layout is used, with its mixed-case "Guide" entry.
     */
    @Config(qualifiers = "w480dp-h900dp")
    @Test
    fun guideListsTheStandInsProgrammesForItsChannels() {
        compose.onNodeWithText("Guide").performClick()
        // The waits run in order: the channel, then its programmes, then the second channel's
        // programmes, then the count line. In that line \d+ accepts any loaded count out of 6.
        waitFor(Regex("Harbor News"))
        waitFor(harborShows)
        waitFor(Regex("City Today Live|Council Watch|Night Edition"))
        waitFor(Regex("\\d+/6 programmes"))
    }
}

class GuideEpgMappingTest : GuideTestBase() {
    @Config(qualifiers = "w480dp-h900dp")
    @Test
    fun aMappedChannelShowsItsSourcesProgrammes() {
        // City Today takes Harbor News's EPG, as the management dialog's "assign EPG" stores it.
        runBlocking { AppPreferences.assignEpg(context, "p1::102", "p1::101") }
        // The activity is recreated after the write, so the guide is opened in an activity that
        // starts with the mapping already stored.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Guide").performClick()
        waitFor(Regex("City Today"))
        // Two or more matching nodes are needed: one set under Harbor News and one under City
        // Today, which now reads Harbor News's programmes.
        compose.waitUntil(20_000) { compose.onAllNodes(matching(harborShows)).fetchSemanticsNodes().size >= 2 }
        waitFor(Regex("\\d+/6 programmes"))
        // None of City Today's own titles may remain, which shows that the mapping replaced its
        // programmes rather than adding to them.
        assertTrue(compose.onAllNodes(matching(Regex("City Today Live|Council Watch|Night Edition"))).fetchSemanticsNodes().isEmpty())
    }
}

class GuideCatchupTest : GuideTestBase() {
    /**
     * The television qualifier at 1280×720 means D-pad keys drive focus here.
     */
    @Config(qualifiers = "w1280dp-h720dp-television-mdpi")
    @Test
    fun pastProgrammeWithArchivePlaysFromItsCatchupUrl() {
        compose.onNodeWithText("GUIDE").performClick()
        waitFor(harborShows)
        // The short EPG starts at the programme on air; the earlier ones come with the XMLTV that
        // opening the guide streams into the cache, which the rows read again each second.
        compose.waitUntil(20_000) { EpgCache.lastRefresh(context, "p1") > 0L }
        // Next it waits until the cached channel p1::101, Harbor News, holds a programme that has
        // already ended at this moment; that is the one Left will reach.
        compose.waitUntil(10_000) {
            val now = System.currentTimeMillis()
            EpgCache.loadChannel(context, "p1", "p1::101", now).any { it.endMillis <= now }
        }
        // Five one-second advances of the compose clock, each followed by a short real sleep and
        // an idle, give the rows' once-a-second re-read the chance to load the earlier programmes.
        repeat(5) {
            compose.mainClock.advanceTimeBy(1_000)
            Thread.sleep(100)
            compose.waitForIdle()
        }
        // Waits until the focused node contains the "1  Harbor News" row text, so the keys below
        // act on that row.
        compose.waitUntil(10_000) {
            compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("1  Harbor News"))).fetchSemanticsNodes().isNotEmpty()
        }
        // Left steps from the programme on air to the one before it; OK replays it.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The player titles a catch-up with the programme instead of the channel.
        waitFor(Regex("^1  ($harborShows)$"))
    }
}

class MyListTest : GuideTestBase() {
    @Config(qualifiers = "w1280dp-h720dp-television-mdpi")
    @Test
    fun programmeAddedFromTheGuideIsListedPlaysAndIsRemoved() {
        compose.onNodeWithText("GUIDE").performClick()
        waitFor(harborShows)
        // MENU opens the options of the focused guide programme, which include "Add to My List".
        key(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Add to My List").performClick()
        // Back leaves the menu. The rail is then scrolled until MY LIST is composed, because the
        // click below needs the node to exist.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("MY LIST"))
        compose.onNodeWithText("MY LIST").performClick()
        // List entries read "programme   •   channel", with three spaces on each side of the
        // bullet.
        waitFor(Regex("($harborShows)   •   Harbor News"))
        compose.onAllNodes(matching(Regex("•   Harbor News"))).onFirst().performClick()
        // The anchored title holds only the channel's number and name, so this entry opened the
        // channel and not a catch-up of a programme.
        waitFor(Regex("^1  Harbor News$"))
        // Back returns from the player to My List, where a long press on the entry removes it and
        // leaves the empty-state text.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodes(matching(Regex("•   Harbor News"))).onFirst().performTouchInput { longClick() }
        waitFor(Regex("No programmes yet"))
    }
}

class GuideGroupsTest : GuideTestBase(premium = true) {
    @Config(qualifiers = "w1280dp-h720dp-television-mdpi")
    @Test
    fun aGroupCreatedFromTheRailMenuShowsAndIsRenamedInItsOptions() {
        // "News (2)" is the News category with its two channels; its long-press menu offers
        // "Create group".
        openRailMenu("News (2)")
        compose.onNodeWithText("Create group").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Evening")
        compose.onNodeWithText("Create").performClick()
        // A new group starts empty, so its rail label shows a count of 0.
        waitFor(Regex("^Evening \\(0\\)$"))
        compose.onNodeWithText("Evening (0)").performTouchInput { longClick() }
        compose.onNodeWithText("Group options").performClick()
        // performTextReplacement swaps the whole field, so "Evening" does not stay ahead of
        // "Late".
        compose.onNode(hasSetTextAction()).performTextReplacement("Late")
        compose.onNodeWithText("Rename").performClick()
        // This pattern has no start anchor, so the label only has to end with "Late (0)".
        waitFor(Regex("Late \\(0\\)$"))
    }
}

class GuideCategoryOrderTest : GuideTestBase(premium = true) {
    @Config(qualifiers = "w1280dp-h720dp-television-mdpi")
    @Test
    fun categoriesReorderedFromTheRailMenuKeepTheirNewOrder() {
        // The menu is opened from Kids, yet the reorder dialog starts with its first category,
        // News, selected.
        openRailMenu("Kids (2)")
        compose.onNodeWithText("Reorder categories").performClick()
        // The first category (News) is selected: Down moves it below Sports.
        compose.onNodeWithText("Down").performClick()
        compose.onNodeWithText("Save").performClick()
        // Compares the top edges of the two rail labels in root coordinates. Retrying inside
        // waitUntil gives the saved order time to reach the rail.
        compose.waitUntil(10_000) {
            val top = { label: String -> compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top }
            top("Sports (2)") < top("News (2)")
        }
    }
}

/** The rail's preview signals: a burst that the signals' close ends still previews its newest category. */
class GuideCategoryPreviewTest {
    @Test
    fun aBurstEndedByTheCloseStillPreviewsItsNewestCategory() = runBlocking {
        // The channel is unlimited, so both trySend calls succeed with no receiver and the whole
        // burst is queued before the consumer runs.
        val signals = Channel<String>(Channel.UNLIMITED)
        listOf("News", "Sports").forEach { signals.trySend(it) }
        // Closing right after the burst makes the close, not a quiet period, the end of the burst.
        signals.close()
        val previews = mutableListOf<String>()
        // Only calls to the last lambda are recorded into previews.
        settledGuideCategoryPreviews(signals, {}, { previews += it })
        // Only the newest name of the burst, Sports, is previewed; News is dropped.
        assertEquals(listOf("Sports"), previews)
    }
}
