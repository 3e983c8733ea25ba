package com.DORVONO.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HoldSeekPressHandler(
    private val latestHoldStep: State<(Int) -> Unit>,
    private val latestTap: State<() -> Unit>,
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        var released = false
        var holdStarted = false
        coroutineScope {
            // After a short hold, keep stepping until the press ends.
            val job = launch {
                // First step fires at 450 ms, then every 220 ms: step 2 at 670 ms, step 3 at 890
                // ms.
                delay(450)
                holdStarted = true
                var step = 1
                while (true) {
                    latestHoldStep.value(step)
                    step++
                    delay(220)
                }
            }
            // False when the press is cancelled rather than released, which suppresses the tap.
            released = scope.tryAwaitRelease()
            job.cancel()
        }
        // A short press that was released normally counts as a tap.
        if (released && !holdStarted) latestTap.value()
    }
}
