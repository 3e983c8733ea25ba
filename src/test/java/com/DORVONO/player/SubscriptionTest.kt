/*
 * Exercises the subscription screen and premium tiles through MainActivity while LicensingStandIn
 * runs. Each test launches its own ActivityScenario, so it can first prepare storage or the
 * installer package the app reads at start. Setup and teardown clear the licensing device session,
 * and teardown also resets the purchasing responder, so no link or store answer carries over
 * between tests. The tests follow one path: open the locked Premium tile, act on the screen, wait
 * for the resulting status text, then go back and check that the tiles are still locked, or, with
 * a stored entitlement, unlocked.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.licensing.LicensingStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SUBSCRIPTION and premium gating through MainActivity, against the refusing licensing stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule
    val compose = createEmptyAppComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // Started before any activity exists; nothing in this class stops it.
        LicensingStandIn.start()
        // The DataStore lives on between tests of a run: every test begins unlinked and unlicensed.
        runBlocking { AppPreferences.clearLicensingDeviceSession(context) }
    }

    @After
    fun tearDown() {
        // testResponder is a static hook on PurchasingService; leaving it set would answer
        // purchases in later tests.
        PurchasingService.testResponder = null
        runBlocking { AppPreferences.clearLicensingDeviceSession(context) }
    }

    /** Scrolls the screen to [text], waiting until it shows. */
    private fun await(text: String) = compose.waitUntil(30_000) {
        // performScrollToNode throws while no node has the text; runCatching turns that into
        // false, so waitUntil keeps polling for up to 30,000 ms.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun tap(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun assertTilesLocked() {
        // Locked tiles carry two spaces and a padlock after the name, and all three must show.
        listOf("Favorites  🔒", "Recordings  🔒", "Premium  🔒").forEach(::await)
    }

    /** As an earlier pairing would have left it: a device session token the server once issued. */
    private fun linkedBefore() = runBlocking {
        // Writes a token and device name straight into storage, with no call to the licensing
        // server.
        AppPreferences.saveLicensingDeviceSession(context, "device-session-from-an-earlier-link", "Living room")
    }

    @Test
    fun pairingCodeRegistersButNeverLinks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Premium  🔒")
            // Reads the same stored activation the screen shows, creating one if none exists yet.
            val code = runBlocking { AppPreferences.getOrCreateDeviceActivation(context).activationCode }
            await("Pairing code: $code")
            await("Not linked • waiting for this code to be linked")
            await("DORVONO Internal Fallback")
            // With no device session, the refresh asks for linking instead of reaching the server.
            tap("Refresh subscription")
            await("Link this device to refresh your subscription")
            tap("New pairing code")
            var newCode = code
            // Re-reads storage on every poll until the code differs, which proves the new code was
            // persisted and not only drawn.
            compose.waitUntil(30_000) {
                newCode = runBlocking { AppPreferences.getOrCreateDeviceActivation(context).activationCode }
                newCode != code
            }
            await("Pairing code: $newCode")
            // Sideloaded: the web account page is offered instead of a store.
            tap("Manage account")
            await("Opening your DORVONO account…")
            // Robolectric records started activities instead of running them; nextStartedActivity
            // returns the intent fired by "Manage account".
            assertEquals("https://licensing.example/account", shadowOf(context as android.app.Application).nextStartedActivity.dataString)
            // Back returns to the home screen so the tiles can be checked.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            assertTilesLocked()
        }
    }

    @Test
    fun refreshAndUnlinkShowTheServersRefusal() {
        linkedBefore()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Premium  🔒")
            tap("Refresh subscription")
            // The server refuses the stored token with 401, yet the status still reads Linked.
            await("Linked • subscription refresh failed (401)")
            tap("Unlink this device")
            await("Linked • unlink failed; try again while the server is available")
            // The refused unlink keeps the session, so it can be released later.
            assertEquals("device-session-from-an-earlier-link", runBlocking { AppPreferences.loadLicensingDeviceSessionToken(context) })
            await("DORVONO Internal Fallback")
        }
    }

    @Test
    fun amazonPurchasesStayUnpaidAndPremiumStaysLocked() {
        // Sets both the installing and the initiating package to the Amazon store package, and the
        // app picks Amazon billing from that.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.amazon.venezia", "com.amazon.venezia")
        linkedBefore()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Premium  🔒")
            tap("Monthly ${DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE}")
            // With no testResponder set yet, the purchase comes back as NOT_SUPPORTED.
            await("Amazon purchase not completed (NOT_SUPPORTED)")
            // Even a receipt the store calls paid is only fulfilled after the licensing server verifies it.
            val fulfilled = mutableListOf<String>()
            // From here on every purchase returns a SUCCESSFUL receipt, and every fulfilment
            // report is recorded.
            PurchasingService.testResponder = object : PurchasingService.Responder {
                override fun purchase(sku: String) = PurchaseResponse(
                    PurchaseResponse.RequestStatus.SUCCESSFUL, UserData("amazon-user", "US"), Receipt("receipt-1", AmazonBilling.PARENT_SKU, sku)
                )
                override fun fulfilled(receiptId: String, result: FulfillmentResult) { fulfilled += receiptId }
            }
            tap("Annual ${DvCommercialPlans.PREMIUM_ANNUAL_DISPLAY_PRICE}")
            await("Amazon purchase received • DORVONO verification pending")
            // Still empty: the app did not report fulfilment for the paid receipt while
            // verification is pending.
            assertTrue(fulfilled.isEmpty())
            await("DORVONO Internal Fallback")
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            assertTilesLocked()
        }
    }

    @Test
    fun googlePlayPurchaseStaysUnpaid() {
        // Marks the app as installed by the Google Play package, so the screen uses Play billing.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Premium  🔒")
            // No Play Store answers here, so no plan is ever offered.
            tap("Monthly ${DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE}")
            await("Google Play plan is not ready yet")
            await("DORVONO Internal Fallback")
        }
    }

    @Test
    fun aStoredVerifiedEntitlementUnlocksPremium() {
        // Test setup grants premium: it stores a verified entitlement as the licensing server would send it.
        val now = System.currentTimeMillis()
        runBlocking {
            // Valid for 24 hours from now, with "google_play" as its source.
            AppPreferences.saveServerEntitlement(
                context, ServerEntitlementSnapshot(DvPlan.PREMIUM, 5, 0, 1, now, now + 86_400_000L, "google_play", entitlementRevision = 1)
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Exact-text matching means "Favorites" does not match "Favorites  🔒", so this passes
            // only for unlocked tiles.
            listOf("Favorites", "Recordings").forEach(::await)
            tap("Premium")
            await("DORVONO Premium")
            // The screen shows the 1 and 5 given in the stored snapshot.
            await("Devices: 1 of 5")
        }
    }
}
