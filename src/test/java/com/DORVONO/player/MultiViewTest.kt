/*
 * Checks Multiview in the touch layout. Four slots are filled one by one from HOME and started,
 * and LiveTransferStats confirms that each of the four players fetched its own channel from the
 * StandInProvider server. Audio is traced by where the AUDIO label sits against the screen's
 * horizontal middle. Finally, Change is shown to reopen the setup with all four choices kept.
 */
package com.DORVONO.player

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Multiview from HOME against the stand-in provider server (an Xtream account), touch layout. */
@RunWith(RobolectricTestRunner::class)
class MultiViewTest {
    private val server = StandInProvider()
    private val compose = createAppComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun fourChannelsPlayTogetherAudioFollowsThePaneAndChangeKeepsTheChoice() {
        val names = listOf("Harbor News", "City Today", "Arena One", "Cartoon Corner")
        // HOME scrolls, so it is scrolled until the Multiview entry is composed before the click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Multiview"))
        compose.onNodeWithText("Multiview").performClick()
        compose.onNodeWithText("4 channels").performClick()
        // Slot labels are one-based, so index 0 is "Slot 1". Each pick waits for the channel name
        // to load, then clicks it.
        names.forEachIndexed { slot, name ->
            compose.onNodeWithText("Slot ${slot + 1}: Empty").performClick()
            waitForText(name)
            compose.onNodeWithText(name).performClick()
        }
        compose.onNodeWithText("Start").performClick()
        // Each of the four players asked the stand-in for its own channel's stream.
        for (key in listOf("p1::101", "p1::102", "p1::201", "p1::302")) {
            compose.waitUntil(15_000) { LiveTransferStats.bytes(key) > 0 }
        }
        // Pane 0 has the audio; a tap on the top-right pane moves it there.
        val width = compose.onRoot().getBoundsInRoot().right
        assertTrue(compose.onNodeWithText("AUDIO").getBoundsInRoot().left < width / 2)
        compose.onNodeWithText("City Today").performClick()
        compose.waitForIdle()
        assertTrue(compose.onNodeWithText("AUDIO").getBoundsInRoot().left >= width / 2)
        // "Change" comes back to the setup with the picker on the selected pane and the choice kept.
        compose.onNodeWithText("Change").performClick()
        // City Today's pane was tapped, so the picker opens on slot 2.
        waitForText("Choose the channel for slot 2")
        // Back leaves the picker, and every slot label still names its channel.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        names.forEachIndexed { slot, name -> compose.onNodeWithText("Slot ${slot + 1}: $name").assertExists() }
    }
}
