/*
 * Drives the LIVE screen's channel dialogs through Compose semantics: each test opens Live TV,
 * acts on channels by long press or through the Manage menu, and waits for the list to show the
 * change. The rule chain puts StandInProvider outside the compose rule, so the provider and
 * Premium are in place before MainActivity launches. The helpers find entries by their visible
 * text, scroll every scrollable list when that text is not yet composed, and poll with waitUntil
 * for up to 15 seconds, because stored changes reach the screen asynchronously.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The channel-management dialog on a touch device, from LIVE, against the stand-in provider server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChannelManagementTest {
    /**
     * A getter, so every read returns the application context of the running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Channel management begins behind the licence check: the setup grants Premium. */
    private val setup = StandInProvider(premium = true, clean = true)
    /**
     * Not annotated as a rule itself: it goes into the chain below, which fixes its order relative
     * to setup.
     */
    private val compose = createAppComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Polls the semantics tree until some node shows the text, failing after 15 000 ms;
     * fetchSemanticsNodes returns an empty list on no match instead of throwing.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The inverse of waitFor: returns once no node shows the text, which is how a hidden or
     * removed entry is checked.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun openLive() {
        compose.onNodeWithText("Live TV").performClick()
        waitFor("Harbor News")
    }

    private fun click(text: String) {
        compose.waitForIdle()
        // A long dialog page shows its last entries once scrolled to.
        if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            // Every scrollable is tried, since both the dialog and the channel list may scroll;
            // runCatching discards the failures of lists that do not hold the text.
            val lists = compose.onAllNodes(hasScrollAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        }
        // The dialog's header may repeat a group's name: the entry is the last one.
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    /**
     * A long press on a channel row opens its options dialog, and waiting for its title makes sure
     * it is open before the next click.
     */
    private fun manageChannel(name: String) {
        compose.onNodeWithText(name).performTouchInput { longClick() }
        waitFor("Channel Options")
    }

    /** Whether [first] comes before [second] in "All", opened afresh so the list starts at its top. */
    private fun listedBefore(first: String, second: String): Boolean {
        // The rail labels include their counts, two in News and six in All, so any change in group
        // membership makes these clicks miss.
        click("News (2)")
        click("All (6)")
        compose.waitForIdle()
        // Compares top edges in root coordinates: a smaller top sits higher on screen, and so
        // earlier in the list.
        fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        return top(first) < top(second)
    }

    @Test
    fun hiddenChannelLeavesTheListUntilRestored() {
        // Hiding takes the row out of the list, and Restore hidden channels under Manage brings it
        // back.
        openLive()
        manageChannel("Harbor News")
        click("Channel")
        click("Hide Channel")
        waitGone("Harbor News")
        click("Manage")
        click("Restore hidden channels")
        click("Close")
        waitFor("Harbor News")
    }

    @Test
    fun customGroupIsCreatedFilledRenamedAndDeleted() {
        openLive()
        click("Manage")
        click("Categories / Groups")
        click("Create custom group")
        // onNode requires exactly one match, so the dialog must show a single text field here,
        // which takes the group's name.
        compose.onNode(hasSetTextAction()).performTextInput("Evening")
        click("Create")
        waitFor("Evening")
        click("Back / Cancel")
        click("Close")
        manageChannel("City Today")
        click("Channel organization")
        click("Copy channel into custom group")
        click("Evening")
        click("Back / Cancel")
        click("Close")
        // The group's rail entry shows its member.
        click("Evening (1)")
        waitGone("Harbor News")
        compose.onNodeWithText("City Today").assertExists()
        click("Manage")
        click("Categories / Groups")
        click("Evening")
        // The field is cleared first, so Late replaces the old name instead of being appended to
        // it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Late")
        click("Rename")
        waitFor("Late")
        click("Delete custom group")
        click("Delete group")
        click("Back / Cancel")
        click("Close")
        // Once the group is deleted its rail entry disappears, and the full list, with Harbor
        // News, shows again.
        waitGone("Late (1)")
        waitFor("Harbor News")
    }

    @Test
    fun savedChannelOrderAppliesUntilReset() {
        openLive()
        assertTrue(listedBefore("Harbor News", "City Today"))
        click("Manage")
        click("Channel organization")
        click("Reorder channels")
        // The single Move Down is expected to put City Today ahead of Harbor News, which the wait
        // after Save checks.
        click("Move Down")
        click("Save")
        click("Back / Cancel")
        click("Close")
        // The order is stored in the background: the list follows once it is.
        compose.waitUntil(15_000) { listedBefore("City Today", "Harbor News") }
        click("Manage")
        click("Channel organization")
        click("Reorder channels")
        click("Restore Default Order")
        click("Back / Cancel")
        click("Close")
        compose.waitUntil(15_000) { listedBefore("Harbor News", "City Today") }
    }

    @Test
    fun blockedChannelAsksForThePinAndPlaysOnceUnlocked() {
        // The PIN is stored before the activity is recreated, so the new instance starts with it
        // already set.
        runBlocking { AppPreferences.setParentalPin(context, "1234") }
        compose.activityRule.scenario.recreate()
        openLive()
        manageChannel("Harbor News")
        click("Channel")
        click("Block Channel")
        waitFor("Unblock Channel")
        click("Back / Cancel")
        click("Close")
        click("Harbor News")
        waitFor("Parental lock")
        // A wrong PIN goes in first, to check that the error shows and the dialog stays open for
        // another try.
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        click("Unlock")
        waitFor("Wrong PIN.")
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        click("Unlock")
        openLive()
        click("Harbor News")
        // The text made of the number 1, two spaces and the name is awaited as the sign that the
        // channel opened once unlocked.
        waitFor("1  Harbor News")
    }
}
