/*
 * Covers recording under Robolectric: record now from the live player, a scheduled programme fired
 * through its alarm, stopping an HLS recording, a blank-URL start, rearming after boot, the
 * premium lock and cancelling a schedule. The system does not deliver RecordingService intents in
 * these tests, so deliverService takes the intent the app started and runs it through a
 * ServiceController. RecordingState is a shared object whose flags, message and file path setUp
 * resets. setUp also clears DataStore preferences and providers, since both persist across tests
 * within the JVM. Alarms are inspected, fired and cancelled through the shadow AlarmManager.
 */
package com.DORVONO.player

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** RECORDINGS: record now, a scheduled programme through its alarm, cancel, delete and the premium gate. */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule
    val compose = createEmptyAppComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reads the shadow of the current application's AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // RecordingState outlives each test; left alone, an earlier test's flag, message or path
        // could satisfy the waits below.
        RecordingState.isRecording = false
        RecordingState.lastMessage = ""
        RecordingState.lastFilePath = ""
        // DataStore keeps its data for the whole JVM: each test starts from empty preferences and providers.
        runBlocking {
            // Clearing every preference also drops any entitlement a previous test granted.
            app.appPreferencesStore.edit { it.clear() }
            ProviderStorage.writeProviders(app, emptyList())
        }
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    /** Premium is locked in every run: these tests grant it in their own setup, storing a verified entitlement as the licence server would. */
    private fun grantPremium() = runBlocking {
        val now = System.currentTimeMillis()
        // The entitlement is valid for one day from now.
        AppPreferences.saveServerEntitlement(app, ServerEntitlementSnapshot(DvPlan.PREMIUM, 5, 0, 1, now, now + 86_400_000L, "test", entitlementRevision = 1))
    }

    private fun openRecordings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        homeToRecordings()
    }

    private fun homeToRecordings() {
        // Scrolls HOME until the Recordings entry is composed, matching it as a substring of its
        // label.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Recordings", substring = true))
        compose.onNodeWithText("Recordings", substring = true).performClick()
        compose.waitForIdle()
    }

    /** Hands [intent], the next one the app sent to RecordingService, to the service as the system would. */
    private fun deliverService(
        service: ServiceController<RecordingService>? = null,
        intent: Intent = shadowOf(app).nextStartedService
    ): ServiceController<RecordingService> {
        // Fails at once when the next started service is some other component.
        assertEquals(RecordingService::class.java.name, intent.component?.className)
        // With an existing controller, the same service instance receives the new intent, which is
        // how a stop reaches the running recording. Otherwise a new service is built and created.
        // startCommand is called with flags 0 and start id 1.
        return (service?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create())
            .startCommand(0, 1)
    }

    /**
     * Builds channel 101 of provider p1, named Harbor News, on whatever stream URL the test
     * supplies.
     */
    private fun channel(url: String) = TvChannel("p1", "101", "Harbor News", "1", "News", streamUrl = url)

    @Test
    fun recordNowFromLivePlayerIsListedAndDeleted() {
        grantPremium()
        val port = ProviderServer.start()
        runBlocking {
            ProviderStorage.saveProvider(app, ProviderConfig("p1", "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port", "demo", "demo-pass"))
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Live TV").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Harbor News", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Harbor News", substring = true).onFirst().performClick()
        // A Compose key press of MENU on the root opens the player's menu, where Recording leads
        // to Record now.
        compose.onRoot().performKeyPress(KeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU)))
        compose.onNodeWithText("Recording").performClick()
        compose.onNodeWithText("Record now").performClick()
        // Record now asked to start RecordingService; delivering that intent starts the recording.
        val service = deliverService()
        // The path is set once the service has opened its output file.
        compose.waitUntil(15_000) { File(RecordingState.lastFilePath).isFile }
        val file = File(RecordingState.lastFilePath)
        // Live recordings are written as .ts files.
        assertTrue(file.path.endsWith(".ts"))
        // The page learns of the service's start on its own; a few seconds of the stream are recorded meanwhile.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Stop recording").fetchSemanticsNodes().isNotEmpty() }
        // This real wait lets some of the stream reach the file before the stop.
        Thread.sleep(3_000)
        compose.onNodeWithText("Stop recording").performClick()
        // The stop intent goes to the same service instance.
        deliverService(service)
        // The worker closes the file once the next chunk of the stream has come in.
        compose.waitUntil(15_000) { file.length() > 0 }
        assertEquals("Recording stopped", RecordingState.lastMessage)
        // The server is stopped before the saved recording is played back.
        ProviderServer.stop()

        // Two Backs leave the player and Live TV and return to HOME.
        repeat(2) { scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        homeToRecordings()
        compose.onNodeWithText("Harbor News", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Play").performClick()
        // The recording's player offers Rewind.
        compose.onNodeWithText("Rewind").assertIsDisplayed()
        scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("No recordings").assertIsDisplayed()
        // Delete removes the file from disk as well as from the list.
        assertTrue(!file.exists())
    }

    @Test
    fun scheduledAlarmStartsServiceOnItsUrlAndStopsAtProgrammeEnd() {
        // This is the stream URL of channel 101 on the started server.
        val url = "http://127.0.0.1:${ProviderServer.start()}/live/demo/demo-pass/101.ts"
        // DORVONOClock is the time base that both the schedule and the end check below use.
        val now = DORVONOClock.nowMillis()
        // The programme starts now and lasts 6 seconds, so its alarm is due at once and the
        // recording should end 6,000 ms after now.
        RecordingScheduler.schedule(app, channel(url), EpgProgram("p1::101", "Morning Brief", startMillis = now, endMillis = now + 6_000))
        // The alarm goes off: its broadcast reaches ScheduledRecordingReceiver, which starts the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // Idling the main looper lets the alarm's broadcast be handled.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        // The service intent carries the channel's URL in the "url" extra.
        assertEquals(url, intent.getStringExtra("url"))
        val service = deliverService(intent = intent)
        assertTrue(RecordingState.isRecording)
        // Firing the alarm removed the item from the schedule list.
        assertTrue(RecordingScheduler.list(app).isEmpty())
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms until recording ends, within a 20-second deadline that the file wait
        // below shares.
        while (RecordingState.isRecording && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // The service's own timer stopped it at the programme's end.
        assertTrue(!RecordingState.isRecording && DORVONOClock.nowMillis() >= now + 6_000)
        // The service stopped itself; it was not stopped from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        while (File(RecordingState.lastFilePath).length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(File(RecordingState.lastFilePath).length() > 0)
        ProviderServer.stop()
    }

    @Test
    fun stoppingAnHlsRecordingBetweenReloadsIsNoError() {
        grantPremium()
        // A live HLS playlist of one segment, with no end: the worker sleeps between its reloads.
        val hls = serveOnLoopback { path ->
            if (path.endsWith(".m3u8")) "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg1.ts\n".toByteArray() else ByteArray(188 * 64) { 0x47 }
        }
        // The playlist lists one 4-second segment and has no end tag, so the worker keeps
        // reloading it. Each segment response is 12,032 bytes (188 × 64), every byte 0x47.
        try {
            RecordingService.startRaw(app, "Harbor News", "http://127.0.0.1:${hls.address.port}/live.m3u8")
            val service = deliverService()
            val deadline = System.currentTimeMillis() + 10_000
            // Waiting for the first bytes makes the stop land while the worker sleeps between
            // reloads.
            while (File(RecordingState.lastFilePath).length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
            RecordingService.stop(app)
            // The stop intent is handed to the same running service.
            deliverService(service)
            // This short real wait lets the worker see the stop and set its final message.
            Thread.sleep(500)
            assertEquals("Recording stopped", RecordingState.lastMessage)
            assertTrue(File(RecordingState.lastFilePath).length() > 0)
        } finally {
            hls.stop(0)
        }
    }

    @Test
    fun blankUrlStartStillGoesForegroundBeforeItStops() {
        // An empty URL still starts the service.
        RecordingService.startRaw(app, "Harbor News", "")
        val service = shadowOf(deliverService().get())
        // A nonzero foreground notification id shows that startForeground ran before the service
        // stopped itself.
        assertTrue(service.lastForegroundNotificationId != 0 && service.isStoppedBySelf)
    }

    @Test
    fun bootRearmsFutureScheduleAndDropsEndedOne() {
        val now = DORVONOClock.nowMillis()
        // Late Film starts in a minute, while Short News runs from now for 2 seconds. The 2,100 ms
        // sleep lets Short News end before the reboot.
        RecordingScheduler.schedule(app, channel("http://127.0.0.1:9/live.ts"), EpgProgram("k", "Late Film", startMillis = now + 60_000, endMillis = now + 120_000))
        RecordingScheduler.schedule(app, channel("http://127.0.0.1:9/live.ts"), EpgProgram("k", "Short News", startMillis = now, endMillis = now + 2_000))
        Thread.sleep(2_100)
        // A reboot loses every alarm; the boot broadcast reaches RecordingBootReceiver.
        val manager = app.getSystemService(AlarmManager::class.java)!!
        // Every scheduled alarm is cancelled through AlarmManager, leaving none, as after a
        // reboot.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        // After the boot broadcast, only the future item remains in the list, with a single new
        // alarm.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Late Film"), RecordingScheduler.list(app).map { it.programTitle })
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun lockedWithoutPremium() {
        // This test does not call grantPremium, and setUp cleared any earlier entitlement, so the
        // page shows the lock.
        openRecordings()
        compose.onNodeWithText("are Premium features", substring = true)
            .assertIsDisplayed()
    }

    @Test
    fun cancelRemovesScheduledItemAndItsAlarm() {
        grantPremium()
        val now = DORVONOClock.nowMillis()
        RecordingScheduler.schedule(app, channel("http://127.0.0.1:9/live.ts"), EpgProgram("k", "Evening Show", startMillis = now + 60_000, endMillis = now + 120_000))
        assertEquals(1, alarms.scheduledAlarms.size)
        // The alarm uses elapsed realtime with wakeup.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm()?.type)
        openRecordings()
        compose.onNodeWithText("Evening Show").assertIsDisplayed()
        // Cancelling empties both the scheduled list and the AlarmManager.
        compose.onNodeWithText("Cancel scheduled recording").performClick()
        compose.onNodeWithText("No scheduled recordings").assertIsDisplayed()
        assertTrue(RecordingScheduler.list(app).isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
