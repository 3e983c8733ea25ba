/*
 * Runs Live TV end to end in a Robolectric MainActivity against a StandInProvider built with clean
 * = true. It covers category and channel lists, playback with channel stepping and the remembered
 * last channel, a held Back, and favorites behind a premium entitlement. It also covers saved
 * hiding and order, a PIN-blocked group, search, and the catalog read from cache. The rule chain
 * starts the server before the activity and stops it after. Tests that need saved state write it
 * through AppPreferences first and then recreate the activity, so the new activity starts with
 * that state. Playback is checked by the player's "number  name" title and by the per-channel byte
 * counts in LiveTransferStats.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live TV from the app's start, against the stand-in provider server (an Xtream account). */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val server = StandInProvider(clean = true)
    private val compose = createAppComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Matches by substring, so "Harbor News" also finds "1  Harbor News". It waits at most 15
     * seconds and fails the test on timeout.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openLive() {
        // ignoreCase lets this one call find the entry whatever the case of its label.
        compose.onNodeWithText("Live TV", ignoreCase = true).performClick()
        // Harbor News appearing shows that the catalog has loaded.
        waitForText("Harbor News")
    }

    /**
     * Sends a down and an up for the key on the UI thread, then waits for idle so the following
     * wait starts from the key's result.
     */
    private fun key(code: Int) {
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    @Test
    fun liveListsTheStandInsCategoriesAndChannels() {
        openLive()
        // Category labels carry the channel count in brackets.
        compose.onNodeWithText("News (2)").assertExists()
        compose.onNodeWithText("Sports (2)").performClick()
        waitForText("Arena One")
        compose.onNodeWithText("Track & Field TV").assertExists()
        // Choosing Sports replaces the list, so the News channel is no longer composed.
        assertTrue(compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun choosingAChannelPlaysItsStreamChannelDownMovesToTheNextAndTheLastChannelReturns() {
        openLive()
        compose.onNodeWithText("Harbor News").performClick()
        // The player's title joins the channel number and name with two spaces.
        waitForText("1  Harbor News")
        // The stream's bytes came from the stand-in, counted by the app's own LiveHttpDiagnostics.
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::101") > 0 }
        // Channel Down steps from number 1 to number 2, City Today, whose bytes are counted under
        // p1::102.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForText("2  City Today")
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::102") > 0 }
        // "Remember last channel" is on by default: the next start plays it again.
        compose.activityRule.scenario.recreate()
        waitForText("2  City Today")
    }

    @Test
    fun holdingBackInThePlayerPlaysThePreviousChannelAgain() {
        openLive()
        compose.onNodeWithText("Harbor News").performClick()
        waitForText("1  Harbor News")
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForText("2  City Today")
        // A held Back is built by hand: a down with repeat count 0, a repeat down 600 ms later
        // with repeat count 1, and the up at 700 ms. All three share one down time, so the
        // activity sees a long press and not a tap.
        compose.runOnUiThread {
            val down = SystemClock.uptimeMillis()
            compose.activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            compose.activity.dispatchKeyEvent(KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1))
            compose.activity.dispatchKeyEvent(KeyEvent(down, down + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        }
        // Holding Back returns to channel 1, the one played before City Today.
        waitForText("1  Harbor News")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aFavoriteFromTheChannelMenuAppearsOnFavorites() {
        // Premium features begin behind the licence check: this test's own setup stores a verified
        // entitlement, as the licence server would after a purchase.
        runBlocking {
            // The snapshot is valid from now for 86,400,000 ms, one day, so premium stays on for
            // the whole test.
            AppPreferences.saveServerEntitlement(
                context,
                ServerEntitlementSnapshot(
                    DvPlan.PREMIUM, 5, 0, 1, System.currentTimeMillis(), System.currentTimeMillis() + 86_400_000L,
                    "test", entitlementRevision = 1
                )
            )
        }
        // The activity is recreated so the new one starts with the stored entitlement.
        compose.activityRule.scenario.recreate()
        openLive()
        // Selecting News and idling places the channel rows ahead of MENU, which then offers "Add
        // to favorites".
        compose.onNodeWithText("News (2)").performClick()
        compose.waitForIdle()
        key(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Add to favorites").performClick()
        // The menu entry turning into "Remove from favorites" confirms that the add was stored.
        waitForText("Remove from favorites")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // FAVORITE lists Harbor News only if the favorite was saved.
        compose.onNodeWithText("FAVORITE").performClick()
        waitForText("Harbor News")
    }

    @Test
    fun savedHidingAndOrderShapeTheLiveLists() {
        runBlocking {
            // This hides group "2", which the checks below show to be Sports, and hides channel
            // p1::301. It also stores City Today, p1::102, ahead of Harbor News, p1::101, in the
            // "all" order.
            AppPreferences.toggleHiddenGroup(context, "2")
            AppPreferences.hideChannel(context, "p1::301")
            AppPreferences.saveChannelOrder(context, "all", listOf("p1::102", "p1::101"))
        }
        compose.activityRule.scenario.recreate()
        openLive()
        // Kids drops from two channels to one, because p1::301, Little Stars, is hidden.
        compose.onNodeWithText("Kids (1)").assertExists()
        // Neither the Sports group nor its channel Arena One appears, and the hidden Little Stars
        // is gone as well.
        assertTrue(compose.onAllNodesWithText("Sports", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Arena One").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Little Stars").fetchSemanticsNodes().isEmpty())
        // The order is checked by screen position: City Today's top edge must lie above Harbor
        // News's.
        val cityTop = compose.onNodeWithText("City Today").fetchSemanticsNode().boundsInRoot.top
        assertTrue(cityTop < compose.onNodeWithText("Harbor News").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun aBlockedGroupPlaysOnlyOnceThePinUnlocksIt() {
        runBlocking {
            // Sets the PIN to 1234 and blocks group "1", News, whose label then gains the lock
            // prefix.
            AppPreferences.setParentalPin(context, "1234")
            AppPreferences.toggleBlockedGroup(context, "1")
        }
        compose.activityRule.scenario.recreate()
        openLive()
        compose.onNodeWithText("🔒 News (2)").assertExists()
        compose.onNodeWithText("Harbor News").performClick()
        compose.waitForIdle()
        // The play request went to PARENTAL_UNLOCK instead of the player: LIVE and its rows are gone.
        assertTrue(compose.onAllNodesWithText("Harbor News", substring = true).fetchSemanticsNodes().isEmpty())
        // With the right PIN entered, choosing the same channel again reaches the player, so the
        // unlock holds for this group.
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        openLive()
        compose.onNodeWithText("Harbor News").performClick()
        waitForText("1  Harbor News")
    }

    @Test
    fun searchFindsAChannelAndAnEmptyQueryShowsNone() {
        // Search is opened from HOME without visiting Live TV first.
        compose.onNodeWithText("Search").performClick()
        // A tap on the field starts editing, which makes it writable.
        compose.onNode(hasClickAction() and hasAnyDescendant(hasText("Tap to search")))
            .performSemanticsAction(SemanticsActions.OnClick)
        val field = compose.onNode(hasSetTextAction())
        // The lower-case query "arena" finds "Arena One", and Harbor News is left out.
        field.performTextInput("arena")
        waitForText("Arena One")
        assertTrue(compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isEmpty())
        // Clearing the query leaves no result rows, not the full channel list.
        field.performTextClearance()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Arena One").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theCatalogComesBackFromTheCacheWithTheServerStopped() {
        openLive()
        // The server is stopped before recreate, so the new activity cannot fetch the catalog and
        // anything it shows was read from the cache.
        ProviderServer.stop()
        // The new activity comes back to LIVE, with the catalog it reads from the cache.
        compose.activityRule.scenario.recreate()
        waitForText("Harbor News")
        compose.onNodeWithText("News (2)").assertExists()
    }
}
