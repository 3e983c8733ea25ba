/*
 * Handles the alarm for a scheduled recording: it takes the item out of storage, then starts
 * RecordingService until the program's end unless that end has passed or another recording is
 * running.
 */
package com.DORVONO.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduledRecordingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = RecordingScheduler.idFrom(intent).takeIf { it.isNotBlank() } ?: return
        val item = RecordingScheduler.consume(context, id) ?: return
        if (item.endMillis <= DORVONOClock.nowMillis()) return
        // A skipped item was already consumed, so its alarm will not start it later.
        if (RecordingState.isRecording) {
            RecordingState.lastMessage = "Scheduled recording skipped because another recording was active: ${item.programTitle}"
            return
        }
        RecordingService.startRaw(context, item.channelName, item.streamUrl, item.endMillis)
    }
}
