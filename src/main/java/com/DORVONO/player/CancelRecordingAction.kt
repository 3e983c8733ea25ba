/*
 * Cancels one scheduled recording through RecordingScheduler by its id, then increments the shared
 * refresh counter so that composables reading it recompose.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CancelRecordingAction(
    private val context: Context,
    private val item: ScheduledRecording,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        RecordingScheduler.cancel(context, item.id)
        refresh.value += 1
    }
}
