/*
 * Drives the settings screen through MainActivity and checks two things: a toggled setting is read
 * back from storage after the activity is recreated, and a parental PIN can be set and then
 * cleared. Each test clears the preferences DataStore before and after it runs. After the clear,
 * the activity is recreated so the screen loads from the empty store. Helpers scroll the one
 * scrollable node to a label before acting on it, because an item not yet scrolled into view has
 * no node to click.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SETTINGS and PARENTAL_UNLOCK from HOME: settings are stored, the PIN is set and cleared. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAppComposeRule<MainActivity>()

    @Before
    fun startClean() {
        // Installed before the recreate below, so any keystore use while the activity starts finds
        // the provider.
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The DataStore outlives a test in this JVM: each test starts from the defaults and no PIN.
        runBlocking { context.appPreferencesStore.edit { it.clear() } }
        // The compose rule launched the activity before this method ran, while the store still
        // held the old values; recreating it makes the screen read the cleared store.
        compose.activityRule.scenario.recreate()
    }

    @After
    fun leaveClean() = runBlocking<Unit> {
        ApplicationProvider.getApplicationContext<Context>().appPreferencesStore.edit { it.clear() }
    }

    /**
     * Polls for up to 5,000 ms until some node carries exactly this text; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Assumes exactly one scrollable node on screen, and scrolls it until a node with this exact
     * text has been composed.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun openSettings() {
        show("Settings")
        compose.onNodeWithText("Settings").performClick()
    }

    @Test
    fun settingChangeSurvivesRestart() {
        openSettings()
        // Finding "Captions: On" after the clear shows the default is on; the tap must flip it to
        // Off.
        compose.onNodeWithText("Captions: On").performClick()
        waitFor("Captions: Off")
        compose.activityRule.scenario.recreate()
        // The screen itself is restored; its value comes back from storage.
        waitFor("Captions: Off")
    }

    @Test
    fun pinIsSetAndCleared() {
        openSettings()
        show("Set PIN")
        // Picks the one editable field whose text does not contain "America", which keeps a second
        // editable field on this screen from also matching.
        compose.onNode(hasSetTextAction() and !hasText("America", substring = true)).performTextInput("1234")
        compose.onNodeWithText("Set PIN").performClick()
        waitFor("A PIN is set.")
        compose.onNodeWithText("Clear PIN").performClick()
        waitFor("No PIN set.")
    }
}
