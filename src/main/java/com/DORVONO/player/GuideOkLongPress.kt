/*
 * Waits a fixed hold time, then treats a still-held OK press on the guide grid as a long press and
 * opens the context menu for the focused channel.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

private suspend fun guideOkLongPress(
    token: Long,
    guideInput: GuideKeyInputState,
    guidePersistSignals: Channel<Int>,
    onFocusedChannelChange: (TvChannel?) -> Unit,
    guideOkDown: MutableState<Boolean>,
    guideOkPressToken: MutableState<Long>,
    guideGridFocused: MutableState<Boolean>,
    contextMenuOpen: MutableState<Boolean>,
    guideOkLongHandled: MutableState<Boolean>,
    focusedChannel: MutableState<TvChannel?>,
    detailChannel: MutableState<TvChannel?>
) {
    delay(550)
    // A newer press would carry a different token, so only the press that started this 550 ms wait
    // can trigger, and only while the grid is focused and no menu is open.
    if (guideOkDown.value && guideOkPressToken.value == token && guideGridFocused.value && !contextMenuOpen.value) {
        guideOkLongHandled.value = true
        guideInput.persistToken++
        while (guidePersistSignals.tryReceive().getOrNull() != null) {
            // Drain any queued persist signals.
        }
        detailChannel.value = focusedChannel.value
        onFocusedChannelChange(focusedChannel.value)
        contextMenuOpen.value = true
    }
}
