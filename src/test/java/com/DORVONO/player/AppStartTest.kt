/*
 * Opens the home screen, scrolls its list to the Legal entry and opens it, checks its text is
 * shown, then presses back through the activity's dispatcher and checks that Legal can be reached
 * on home again.
 */
package com.DORVONO.player

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAppComposeRule<MainActivity>()

    @Test
    fun homeOpensLegalAndBackReturnsHome() {
        // Legal may lie beyond the first visible items, so the list is scrolled to it before
        // asserting it is displayed; after back the scroll is repeated rather than counting on the
        // earlier position.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Legal"))
        compose.onNodeWithText("Legal").assertIsDisplayed().performClick()
        compose.onNodeWithText("ExamplePlayer is a media player", substring = true).assertIsDisplayed()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Legal"))
        compose.onNodeWithText("Legal").assertIsDisplayed()
    }
}
