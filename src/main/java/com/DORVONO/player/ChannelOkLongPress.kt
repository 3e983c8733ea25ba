/*
 * Turns a channel OK press held for LIVE_TV_OK_LONG_PRESS_MS into a long press that opens the
 * channel context.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun confirmChannelOkLongPress(
    token: Long,
    channelOkDown: MutableState<Boolean>,
    channelOkPressToken: MutableState<Long>,
    channelListFocused: MutableState<Boolean>,
    channelContextOpen: MutableState<Boolean>,
    channelOkLongHandled: MutableState<Boolean>,
) {
    delay(LIVE_TV_OK_LONG_PRESS_MS)
    // The token match rejects a stale wait whose press was released or replaced; the open-context
    // check stops a repeat opening.
    if (channelOkDown.value && channelOkPressToken.value == token && channelListFocused.value && !channelContextOpen.value) {
        channelOkLongHandled.value = true
        channelContextOpen.value = true
    }
}
