/*
 * Handles D-pad and keyboard events for a live TV screen with a category rail and a channel list,
 * turning OK into short or long presses and Menu into settings or context menus. All state lives
 * in the caller's MutableState flags, read and written here at event time. A long press is
 * detected by a coroutine that waits a fixed delay after KeyDown and checks the press is still
 * held; KeyUp decides the short-press action. Returning true consumes the event; false lets it
 * pass on.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * focusedChannel, visibleChannels and isPremium are fixed when the handler is built, whereas each
 * MutableState is read at event time, so a new instance is needed when any of the first group
 * changes.
 */
internal class LiveTvKeyHandler(
    private val isPremium: Boolean,
    private val categoryKeyScope: CoroutineScope,
    private val focusedChannel: TvChannel?,
    private val channelKeyScope: CoroutineScope,
    private val visibleChannels: List<TvChannel>,
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val categoryRailFocused: MutableState<Boolean>,
    private val visibilityOpen: MutableState<Boolean>,
    private val createGroupOpen: MutableState<Boolean>,
    private val groupOptionsOpen: MutableState<Boolean>,
    private val categoryReorderOpen: MutableState<Boolean>,
    private val categoryOkDown: MutableState<Boolean>,
    private val categoryOkLongHandled: MutableState<Boolean>,
    private val categoryOkPressToken: MutableState<Long>,
    private val categorySettingsOpen: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<String>,
    private val onSelectedCategoryChange: (String) -> Unit,
    private val focusChannelsAfterCategory: MutableState<Boolean>,
    private val channelListFocused: MutableState<Boolean>,
    private val channelOkDown: MutableState<Boolean>,
    private val channelDescriptionOpen: MutableState<Boolean>,
    private val channelCustomRecordingOpen: MutableState<Boolean>,
    private val channelManagementOpen: MutableState<Boolean>,
    private val channelAssignEpgOpen: MutableState<Boolean>,
    private val channelCopyOpen: MutableState<Boolean>,
    private val channelReorderOpen: MutableState<Boolean>,
    private val channelOkLongHandled: MutableState<Boolean>,
    private val channelOkPressToken: MutableState<Long>,
    private val channelContextOpen: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val key = keyEvent.key.nativeKeyCode
        // Center, Enter and numpad Enter all act as OK.
        val isOkKey = key == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            key == android.view.KeyEvent.KEYCODE_ENTER ||
            key == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER

        // Category OK handling runs only for premium users on the focused rail with no visibility,
        // group or reorder dialog open; the same test is applied again on KeyUp.
        if (
            isOkKey &&
            categoryRailFocused.value &&
            isPremium &&
            !visibilityOpen.value &&
            !createGroupOpen.value &&
            !groupOptionsOpen.value &&
            !categoryReorderOpen.value
        ) {
            when (keyEvent.type) {
                KeyEventType.KeyDown -> {
                    // Held keys repeat KeyDown; this flag lets only the first one start a timer,
                    // while the repeats are still consumed below.
                    if (!categoryOkDown.value) {
                        categoryOkDown.value = true
                        categoryOkLongHandled.value = false
                        // The token ties the delayed long-press check to this particular press.
                        val token = System.nanoTime()
                        categoryOkPressToken.value = token
                        categoryKeyScope.launch {
                            // If the key is released before the delay ends, KeyUp has cleared the
                            // flag and zeroed the token, so the check fails; a new press made in
                            // that time has a new token, so the old timer also does nothing.
                            delay(LIVE_TV_CATEGORY_OK_LONG_PRESS_MS)
                            if (
                                categoryOkDown.value &&
                                categoryOkPressToken.value == token &&
                                categoryRailFocused.value
                            ) {
                                categoryOkLongHandled.value = true
                                categorySettingsOpen.value = true
                            }
                        }
                    }
                    return true
                }

                KeyEventType.KeyUp -> {
                    // Read before the reset below clears it.
                    val opensSettings = categoryOkLongHandled.value
                    categoryOkDown.value = false
                    categoryOkPressToken.value = 0L
                    categoryOkLongHandled.value = false
                    // A long press has already opened settings; a short press selects the focused
                    // category unless settings were opened another way.
                    if (opensSettings) {
                        categorySettingsOpen.value = true
                    } else if (!categorySettingsOpen.value) {
                        selectCategoryAndFocusChannels(
                            onSelectedCategoryChange,
                            focusedCategoryId,
                            focusChannelsAfterCategory,
                            focusedCategoryId.value
                        )
                    }
                    return true
                }
            }
        }

        // Channel OK handling; testing channelOkDown keeps the KeyUp here even if list focus moved
        // during the press, so the pending press is still cleared.
        if (
            isOkKey &&
            (channelListFocused.value || channelOkDown.value) &&
            focusedChannel != null &&
            !categorySettingsOpen.value &&
            !visibilityOpen.value &&
            !createGroupOpen.value &&
            !groupOptionsOpen.value &&
            !categoryReorderOpen.value &&
            !channelDescriptionOpen.value &&
            !channelCustomRecordingOpen.value &&
            !channelManagementOpen.value &&
            !channelAssignEpgOpen.value &&
            !channelCopyOpen.value &&
            !channelReorderOpen.value
        ) {
            when (keyEvent.type) {
                KeyEventType.KeyDown -> {
                    if (!channelOkDown.value) {
                        channelOkDown.value = true
                        channelOkLongHandled.value = false
                        val token = System.nanoTime()
                        channelOkPressToken.value = token
                        channelKeyScope.launch {
                            delay(LIVE_TV_OK_LONG_PRESS_MS)
                            // Same token check as the category timer, and the long press also
                            // needs the list to still have focus.
                            if (
                                channelOkDown.value &&
                                channelOkPressToken.value == token &&
                                channelListFocused.value
                            ) {
                                channelOkLongHandled.value = true
                                channelContextOpen.value = true
                            }
                        }
                    }
                    return true
                }

                KeyEventType.KeyUp -> {
                    val wasLongPress = channelOkLongHandled.value
                    channelOkDown.value = false
                    channelOkPressToken.value = 0L
                    channelOkLongHandled.value = false
                    // A short press plays the focused channel at its position in visibleChannels;
                    // if its key is not in the list, index is -1 and nothing plays.
                    if (!wasLongPress && !channelContextOpen.value) {
                        val index = visibleChannels.indexOfFirst { it.key == focusedChannel?.key }
                        if (index >= 0) onPlay(visibleChannels, index)
                    }
                    return true
                }
            }
        }

        // Only KeyDown events go further; KeyUp of any other key is left unconsumed.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // While any dialog or menu flag is set, keys are not consumed here.
        if (
            categorySettingsOpen.value ||
            visibilityOpen.value ||
            createGroupOpen.value ||
            groupOptionsOpen.value ||
            categoryReorderOpen.value ||
            channelContextOpen.value ||
            channelDescriptionOpen.value ||
            channelCustomRecordingOpen.value ||
            channelManagementOpen.value ||
            channelAssignEpgOpen.value ||
            channelCopyOpen.value ||
            channelReorderOpen.value
        ) {
            return false
        }

        // Swallow up/down at the ends of the list so focus does not leave it.
        if (channelListFocused.value && focusedChannel != null) {
            val index = visibleChannels.indexOfFirst { it.key == focusedChannel.key }
            // With five channels, index 0 swallows Up and index 4 (lastIndex) swallows Down. If
            // the focused channel is not listed, index is -1, so Up is always swallowed; an empty
            // list has lastIndex -1, so Down is swallowed too.
            if (key == android.view.KeyEvent.KEYCODE_DPAD_UP && index <= 0) {
                return true
            }
            if (key == android.view.KeyEvent.KEYCODE_DPAD_DOWN && index >= visibleChannels.lastIndex) {
                return true
            }
        }

        // Menu opens category settings on a premium rail first, else the channel context menu when
        // a channel is focused; otherwise it is not consumed.
        if (key == android.view.KeyEvent.KEYCODE_MENU) {
            return when {
                categoryRailFocused.value && isPremium -> {
                    categorySettingsOpen.value = true
                    true
                }
                channelListFocused.value && focusedChannel != null -> {
                    channelContextOpen.value = true
                    true
                }
                else -> false
            }
        }

        // Every other key is left unconsumed.
        return false
    }
}
