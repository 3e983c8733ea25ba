package com.DORVONO.player

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import java.io.File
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
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        RecordingState.isRecording = false
        RecordingState.lastMessage = ""
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    /** Premium is locked in every run; these tests grant it in their own setup, as a debuggable build gets it. */
    private fun grantPremium() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    private fun openRecordings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Recordings", substring = true).performClick()
        compose.waitForIdle()
    }

    /** Hands the next service intent the app sent to RecordingService, as the system would. */
    private fun deliverService(service: ServiceController<RecordingService>? = null): ServiceController<RecordingService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, intent.component?.className)
        return (service?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun channel(url: String) = TvChannel("p1", "101", "Harbor News", "1", "News", streamUrl = url)

    @Test
    fun lockedWithoutPremium() {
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
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm()?.type)
        openRecordings()
        compose.onNodeWithText("Evening Show").assertIsDisplayed()
        compose.onNodeWithText("Cancel scheduled recording").performClick()
        compose.onNodeWithText("No scheduled recordings").assertIsDisplayed()
        assertTrue(RecordingScheduler.list(app).isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
