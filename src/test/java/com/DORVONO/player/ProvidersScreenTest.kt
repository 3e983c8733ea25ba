/*
 * Exercises the PROVIDERS screen reached from HOME. It adds one Xtream, M3U and Stalker provider
 * through the editor after a connection test, shows the failure messages for rejected logins, and
 * runs account info, reorder, disable and delete on a saved list. Each test installs
 * AndroidKeyStoreProvider, starts ProviderServer and empties ProviderStorage, because its
 * DataStore outlives a single test. The empty compose rule is paired with an ActivityScenario that
 * openProviders launches and tearDown closes. Assertions read ProviderStorage back, and once the
 * raw DataStore JSON, to check what was actually written.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The PROVIDERS screen from HOME, against the stand-in provider server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class ProvidersScreenTest {
    @get:Rule
    val compose = createEmptyAppComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var base = ""
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // The keystore provider is registered before setUp's cleanup first touches
        // ProviderStorage.
        AndroidKeyStoreProvider.install()
        base = "http://127.0.0.1:${ProviderServer.start()}"
        // The providers' DataStore lives as long as the test JVM, so each test starts from an empty list.
        runBlocking { ProviderStorage.loadProviders(context).forEach { ProviderStorage.deleteProvider(context, it.id) } }
    }

    @After
    fun tearDown() {
        // The safe call covers tests that fail before openProviders has launched a scenario.
        scenario?.close()
        ProviderServer.stop()
    }

    private fun openProviders() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Providers").performClick()
        // The "Add XTREAM" button existing shows that the screen is open.
        compose.onNodeWithText("Add XTREAM").assertExists()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the editor of [type], fills its text fields in order, and tests the connection. */
    private fun fillAndTest(type: String, vararg values: String) {
        compose.onNodeWithText("Add $type").performClick()
        // Fields are taken in screen order, so the values must come in that order: name, URL, then
        // the type's credentials.
        val fields = compose.onAllNodes(hasSetTextAction())
        // Replacement clears any prefilled text before writing the new value.
        values.forEachIndexed { index, value -> fields[index].performTextReplacement(value) }
        compose.onNodeWithText("Test Connection").performClick()
    }

    @Test
    fun addsOneProviderOfEachTypeTestedAgainstTheServerAndStoresItEncrypted() {
        openProviders()
        // The URL is typed with a trailing slash; the later serverUrl assertion shows it is stored
        // without one.
        fillAndTest("XTREAM", "Home Xtream", "$base/xtream/", "demo", "demo-pass")
        waitForText("Connected successfully")
        compose.onNodeWithText("Save").performClick()
        waitForText("Home Xtream  [XTREAM]")

        fillAndTest("M3U", "Home M3U", "$base/playlist.m3u?username=demo&password=demo-pass")
        waitForText("6 channels loaded")
        compose.onNodeWithText("Save").performClick()
        waitForText("Home M3U  [M3U]")

        fillAndTest("STALKER", "Home Stalker", "$base/c/", "001a79000001")
        // The Stalker result text runs straight into its group count with no space between them.
        waitForText("Connected successfully3 groups")
        compose.onNodeWithText("Save").performClick()
        // The check mark shows that Stalker, saved last, became the active provider.
        waitForText("✓ Home Stalker  [STALKER]")

        val stored = runBlocking { ProviderStorage.loadProviders(context) }
        assertEquals(listOf("Home Xtream", "Home M3U", "Home Stalker"), stored.map { it.name })
        assertEquals("$base/xtream", stored[0].serverUrl)
        // The loaded config gives the password back in plain form, while the raw JSON checked
        // below must not contain it.
        assertEquals("demo-pass", stored[0].password)
        // The MAC typed as 001a79000001 comes back upper-cased with colons.
        assertEquals("00:1A:79:00:00:01", stored[2].macAddress)
        assertEquals(stored[2].id, runBlocking { ProviderStorage.getActiveProviderId(context) })
        // The stored JSON itself, read through the store's one DataStore.
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName("com.DORVONO.player.ProviderStorageKt").getDeclaredField("providerDataStore\$delegate")
            .apply { isAccessible = true }.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>
        // The property reference only fills getValue's second parameter. A missing key reads as an
        // empty string.
        val raw = runBlocking { store.getValue(context, ProvidersScreenTest::base).data.first()[stringPreferencesKey("providers_json")] }.orEmpty()
        assertTrue(raw.contains("\"name\":\"Home Xtream\""))
        // The provider name appears as plain JSON, while the password, the server host and the MAC
        // appear nowhere in the raw text.
        assertFalse(raw.contains("demo-pass") || raw.contains("127.0.0.1") || raw.contains("00:1A:79"))
    }

    @Test
    fun aWrongPasswordShowsTheFailureTheClientReports() {
        openProviders()
        // This is the same form with a wrong password, and the client's own message is shown.
        fillAndTest("XTREAM", "Home Xtream", "$base/xtream", "demo", "wrong")
        waitForText("Provider rejected the login.")
        // Cancel closes the editor so that the next Add opens a fresh one.
        compose.onNodeWithText("Cancel").performClick()
        fillAndTest("STALKER", "Home Stalker", "$base/c/", "00:1A:79:00:00:99")
        waitForText("Unable to connect to Stalker portal: HTTP 401")
    }

    @Test
    fun accountInfoReorderDisableAndDeleteChangeTheStoredList() {
        // The configs are saved with an empty id, and saveProvider returns them with their
        // assigned ids, which a and c keep for the checks below.
        val (a, _, c) = runBlocking {
            listOf(
                ProviderConfig("", "Alpha", ProviderType.XTREAM, "$base/xtream", "trial", "trial-pass"),
                ProviderConfig("", "Beta", ProviderType.M3U, m3uUrl = "$base/playlist.m3u?username=demo&password=demo-pass"),
                ProviderConfig("", "Gamma", ProviderType.STALKER, "$base/c", macAddress = "00:1A:79:00:00:01")
            ).map { ProviderStorage.saveProvider(context, it) }
        }
        openProviders()
        // Refreshing account info shows Alpha's trial subscription, its days left and its
        // connection count.
        compose.onNodeWithText("Refresh Account Info").performClick()
        waitForText("Subscription: Active • Trial • Expires:")
        compose.onNodeWithText("3 days left", substring = true).assertExists()
        compose.onNodeWithText("Connections: 1 of 1 in use").assertExists()

        fun stored() = runBlocking { ProviderStorage.loadProviders(context) }
        // The first down arrow moves Alpha below Beta.
        compose.onAllNodesWithText("↓")[0].performClick()
        compose.waitUntil(5_000) { stored().map { it.name } == listOf("Beta", "Alpha", "Gamma") }
        // After the move, the order values are rewritten as 0, 1, 2.
        assertEquals(listOf(0, 1, 2), stored().map { it.order })

        // Gamma, saved last, is active: disabling it hands the active mark to the first enabled provider.
        compose.onAllNodesWithText("Disable")[2].performClick()
        waitForText("✓ Beta  [M3U]")
        compose.onNodeWithText("[OFF] Gamma  [STALKER]").assertExists()
        // Only Gamma, now at index 2, is disabled, and Beta, first in the list, takes the active
        // mark.
        assertEquals(listOf(true, true, false), stored().map { it.enabled })

        // Index 0 is now Beta. Deleting it leaves Alpha and Gamma, and Alpha becomes active
        // because Gamma is off.
        compose.onAllNodesWithText("Delete")[0].performClick()
        compose.waitUntil(5_000) { stored().map { it.id } == listOf(a.id, c.id) }
        waitForText("✓ Alpha  [XTREAM]")
        assertEquals(a.id, runBlocking { ProviderStorage.getActiveProviderId(context) })
        assertTrue(compose.onAllNodesWithText("Beta", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
