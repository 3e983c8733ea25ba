package com.DORVONO.player

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * RECORDINGS: the running recording with its stop, the scheduled programmes and the recorded files.
 * Recording is a Premium feature; without it the screen shows only the Premium note.
 */
@Composable
internal fun RecordingsScreen(isPremium: Boolean, onPlay: (RecordingItem) -> Unit) {
    val context = LocalContext.current
    val profile = rememberDvDeviceProfile()
    val refresh = remember { mutableStateOf(0) }
    val recording = remember(refresh.value) { RecordingState.isRecording }
    val scheduled = remember(refresh.value) { RecordingScheduler.list(context) }
    val files = remember(refresh.value) { RecordingRepository.list(context) }
    val scheduledRows = remember(scheduled) { RecordingRowContent(scheduled, context, refresh) }
    val mobileRows = remember(files) { RecordingItemContent(files, onPlay, refresh) }
    val tvRows = remember(files) { RecordingsItemContent(files, onPlay, refresh) }
    // The service records on its own threads, so while it runs the lists are re-read every second.
    LaunchedEffect(recording) {
        while (recording) {
            delay(1_000)
            refresh.value += 1
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Text("Recordings", color = Color.White, fontSize = 28.sp) }
        if (!isPremium) {
            item(content = premiumNote)
            return@LazyColumn
        }
        item {
            if (recording) {
                Text("Recording ${RecordingState.channelName}", color = Color.White, fontSize = 16.sp)
                DORVONOCompactButton("Stop recording") {
                    RecordingService.stop(context)
                    refresh.value += 1
                }
            } else if (RecordingState.lastMessage.isNotBlank()) {
                Text(RecordingState.lastMessage, color = DvMuted, fontSize = 14.sp)
            }
        }
        item { Text("Scheduled", color = Color.White, fontSize = 20.sp) }
        if (scheduled.isEmpty()) item { Text("No scheduled recordings", color = DvMuted, fontSize = 14.sp) }
        items(
            count = scheduled.size,
            key = { scheduled[it].id },
            contentType = ContentTypeLookup({ null }, scheduled)
        ) { index -> scheduledRows(this, index) }
        item { Text("Recorded", color = Color.White, fontSize = 20.sp) }
        if (files.isEmpty()) item { Text("No recordings", color = DvMuted, fontSize = 14.sp) }
        items(
            count = files.size,
            key = RecordingItemKey({ it.id }, files),
            contentType = RecordingItemContentType(RecordingItemNoKey, files)
        ) { index -> if (profile.isTouchFirst) mobileRows(this, index) else tvRows(this, index) }
    }
}

/**
 * The live player's quick-menu RECORDING page: records the playing channel now from its resolved
 * address, or stops the running recording.
 */
@Composable
internal fun PlayerRecordingPage(channel: TvChannel, resolvedUrl: String?, isPremium: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val refresh = remember { mutableStateOf(0) }
    val recording = remember(refresh.value) { RecordingState.isRecording }
    // The service starts and stops on its own threads, so the page re-reads its state every second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            refresh.value += 1
        }
    }
    if (!isPremium) {
        LazyColumn { item(content = premiumNote) }
    } else if (recording) {
        Text("Recording ${RecordingState.channelName}", color = Color.White, fontSize = 15.sp)
        DORVONOCompactButton("Stop recording") {
            RecordingService.stop(context)
            refresh.value += 1
        }
    } else {
        if (RecordingState.lastMessage.isNotBlank()) Text(RecordingState.lastMessage, color = DvMuted, fontSize = 13.sp)
        DORVONOCompactButton("Record now", enabled = resolvedUrl != null) {
            RecordingService.start(context, channel, resolvedUrl ?: channel.streamUrl)
            refresh.value += 1
        }
    }
    DORVONOCompactButton("Back", onClick = onBack)
}

/**
 * Items of the custom-recording dialog: each programme of the channel that hasn't ended yet is
 * scheduled through RecordingScheduler when chosen.
 */
internal fun LazyListScope.customRecordingItems(
    context: Context,
    channel: TvChannel,
    programs: List<EpgProgram>,
    zone: ZoneId,
    onDone: () -> Unit
) {
    val now = DORVONOClock.nowMillis()
    val upcoming = programs.filter { it.endMillis > now }
    val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
    if (upcoming.isEmpty()) item { Text("No programmes to record", color = DvMuted, fontSize = 14.sp) }
    items(upcoming.size) { index ->
        val program = upcoming[index]
        DORVONOCompactButton("${time.format(Instant.ofEpochMilli(program.startMillis))}  ${program.title}", Modifier.fillMaxWidth()) {
            RecordingScheduler.schedule(context, channel, program)
            onDone()
        }
    }
}
