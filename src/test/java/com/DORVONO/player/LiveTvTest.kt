package com.DORVONO.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live TV from the app's start, against the stand-in provider server (an Xtream account). */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Before the activity starts: the stand-in server runs and the app has it as its provider. */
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

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openLive() {
        compose.onNodeWithText("Live TV", ignoreCase = true).performClick()
        waitForText("Harbor News")
    }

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
        compose.onNodeWithText("News (2)").assertExists()
        compose.onNodeWithText("Sports (2)").performClick()
        waitForText("Arena One")
        compose.onNodeWithText("Track & Field TV").assertExists()
        assertTrue(compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun choosingAChannelPlaysItsStreamAndChannelDownMovesToTheNext() {
        openLive()
        compose.onNodeWithText("Harbor News").performClick()
        waitForText("1  Harbor News")
        // The stream's bytes came from the stand-in, counted by the app's own LiveHttpDiagnostics.
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::101") > 0 }
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForText("2  City Today")
        compose.waitUntil(15_000) { LiveTransferStats.bytes("p1::102") > 0 }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aFavoriteFromTheChannelMenuAppearsOnFavorites() {
        // Premium features begin behind the licence check: this test's own setup stores a verified
        // entitlement, as the licence server would after a purchase.
        runBlocking {
            AppPreferences.saveServerEntitlement(
                context,
                ServerEntitlementSnapshot(
                    DvPlan.PREMIUM, 5, 0, 1, System.currentTimeMillis(), System.currentTimeMillis() + 86_400_000L,
                    "test", entitlementRevision = 1
                )
            )
        }
        compose.activityRule.scenario.recreate()
        openLive()
        compose.onNodeWithText("News (2)").performClick()
        compose.waitForIdle()
        key(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Add to favorites").performClick()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("FAVORITE").performClick()
        waitForText("Harbor News")
    }

    @Test
    fun searchFindsAChannelAndAnEmptyQueryShowsNone() {
        compose.onNodeWithText("Search").performClick()
        // A tap on the field starts editing, which makes it writable.
        compose.onNode(hasClickAction() and hasAnyDescendant(hasText("Tap to search")))
            .performSemanticsAction(SemanticsActions.OnClick)
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("arena")
        waitForText("Arena One")
        assertTrue(compose.onAllNodesWithText("Harbor News").fetchSemanticsNodes().isEmpty())
        field.performTextClearance()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Arena One").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theCatalogComesBackFromTheCacheWithTheServerStopped() {
        openLive()
        ProviderServer.stop()
        // The new activity comes back to LIVE, with the catalog it reads from the cache.
        compose.activityRule.scenario.recreate()
        waitForText("Harbor News")
        compose.onNodeWithText("News (2)").assertExists()
    }
}
