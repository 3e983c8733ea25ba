package com.DORVONO.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

private suspend fun guideOkLongPress(
    token: Long,
    guideInput: GuideKeyInputState,
    guidePersistSignals: Channel<Int>,
    onFocusedChannelChange: (TvChannel?) -> Unit,
    guideOkDownDelegate: MutableState<Boolean>,
    guideOkPressTokenDelegate: MutableState<Long>,
    guideGridFocusedDelegate: MutableState<Boolean>,
    contextMenuOpenDelegate: MutableState<Boolean>,
    guideOkLongHandledDelegate: MutableState<Boolean>,
    focusedChannelDelegate: MutableState<TvChannel?>,
    detailChannelDelegate: MutableState<TvChannel?>
) {
    // OK counts as a long press after being held 550 ms.
    delay(550)
    // The token check stops an earlier press's timer from acting on a later press.
    if (guideOkDownDelegate.value && guideOkPressTokenDelegate.value == token && guideGridFocusedDelegate.value && !contextMenuOpenDelegate.value) {
        guideOkLongHandledDelegate.value = true
        // Bumping the token and draining the channel keeps signals queued before the long press
        // from being handled afterwards.
        guideInput.persistToken++
        while (guidePersistSignals.tryReceive().getOrNull() != null) {
            // Drain any queued persist signals.
        }
        // May be null if no channel is focused.
        detailChannelDelegate.value = focusedChannelDelegate.value
        onFocusedChannelChange(focusedChannelDelegate.value)
        contextMenuOpenDelegate.value = true
    }
}
