/*
 * Routes key events from the TV guide into guide actions. OK-type keys on a focused channel
 * separate a short press, which activates the row on release, from a hold, which opens the context
 * menu. Vertical D-pad presses move focus one row, with a throttle while the key is held, and
 * request that the index be persisted on release. Left and right go to program browsing, and the
 * menu key opens the management menu or the channel context menu. All coordination runs through
 * the shared MutableState flags, the GuideKeyInputState fields and the two signal channels;
 * returning false leaves the event to other handlers.
 */
package com.DORVONO.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements (KeyEvent) -> Boolean so an instance can be passed straight to a key callback; it
 * keeps no press state of its own, so everything that must survive between events lives in
 * guideInput and the state holders.
 */
internal class GuideKeyHandler(
    private val guideKeyScope: CoroutineScope,
    private val guideInput: GuideKeyInputState,
    private val guidePersistSignals: Channel<Int>,
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val focusedChannelIndexState: MutableIntState,
    private val list: List<TvChannel>,
    private val isPremium: Boolean,
    private val descriptionOpen: MutableState<Boolean>,
    private val customRecordingOpen: MutableState<Boolean>,
    private val assignEpgOpen: MutableState<Boolean>,
    private val copyChannelOpen: MutableState<Boolean>,
    private val createGroupOpen: MutableState<Boolean>,
    private val reorderOpen: MutableState<Boolean>,
    private val categoryReorderOpen: MutableState<Boolean>,
    private val groupOptionsOpen: MutableState<Boolean>,
    private val categoryVisibilityOpen: MutableState<Boolean>,
    private val managementMenuOpen: MutableState<Boolean>,
    private val focusedChannel: MutableState<TvChannel?>,
    private val guideOkDown: MutableState<Boolean>,
    private val guideGridFocused: MutableState<Boolean>,
    private val contextMenuOpen: MutableState<Boolean>,
    private val guideOkLongHandled: MutableState<Boolean>,
    private val guideOkPressToken: MutableState<Long>,
    private val detailChannel: MutableState<TvChannel?>,
    private val focusedProgram: MutableState<EpgProgram?>,
    private val onPlayCatchup: (TvChannel, EpgProgram) -> Unit,
    private val previewChannel: TvChannel?,
    private val onPlayLive: (List<TvChannel>, Int) -> Unit,
    private val onPreviewChannel: (TvChannel) -> Unit,
    private val nowMillis: MutableState<Long>,
    private val guideVisibleRows: Int,
    private val guideViewportFirstIndexState: MutableIntState,
    private val guideAnchorRow: Int,
    private val guideDetailSignals: Channel<Int>,
    private val guideTelemetryEnabled: Boolean,
    private val guideTelemetrySignals: Channel<Unit>,
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val currentSlotStart: Long,
    private val slotMillis: Long,
    private val requestEpg: (TvChannel) -> Unit,
    private val timelineOffsetSlots: MutableState<Int>,
    private val categoryId: MutableState<String>,
    private val previewCategoryId: MutableState<String>,
    private val guideCategoryRailVisible: MutableState<Boolean>,
    private val moveFocusToChannels: MutableState<Boolean>,
    private val selectedCategoryFocusRequester: FocusRequester,
    private val guideCategoryRailFocused: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // Branches are checked in a fixed order: OK keys, then vertical D-pad, then KeyDown-only left,
    // right and menu; each branch that handles a key returns, so no key reaches a later branch.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        val keyCode = keyEvent.key.nativeKeyCode
        // Three key codes count as OK: D-pad center, Enter and numpad Enter.
        val isLongPressOkKey = keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
            keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
        // Any open dialog turns off OK, vertical and horizontal handling; the context menu is
        // checked separately.
        val modalUiOpen = descriptionOpen.value || customRecordingOpen.value || assignEpgOpen.value ||
            copyChannelOpen.value || createGroupOpen.value || reorderOpen.value || categoryReorderOpen.value ||
            groupOptionsOpen.value || categoryVisibilityOpen.value || managementMenuOpen.value
        // Once guideOkDown is set, this branch keeps catching OK events even after the grid loses
        // focus or the context menu opens, so the matching KeyUp still clears the press state;
        // only an open modal stops it.
        if (isLongPressOkKey && focusedChannel.value != null && !modalUiOpen &&
            (
                guideOkDown.value ||
                    (guideGridFocused.value && !contextMenuOpen.value)
                )
        ) {
            when {
                keyEvent.type == KeyEventType.KeyDown -> {
                    // Only the first KeyDown of a press starts the timer; auto-repeat KeyDowns
                    // skip this block.
                    if (!guideOkDown.value) {
                        guideOkDown.value = true
                        guideOkLongHandled.value = false
                        // The nanoTime token marks this press; if it is released and OK is pressed
                        // again within the second, the old job sees a different token and returns
                        // instead of firing for the new press.
                        val token = System.nanoTime()
                        guideOkPressToken.value = token
                        guideKeyScope.launch {
                            // After 1000 ms with no KeyUp, the job opens the context menu, even if
                            // no repeat KeyDown ever arrives.
                            delay(1000L)
                            if (!guideOkDown.value || guideOkPressToken.value != token) return@launch
                            if (!guideGridFocused.value || contextMenuOpen.value) return@launch
                            guideOkLongHandled.value = true
                            val selected = focusedChannel.value
                            // Bumping persistToken and draining guidePersistSignals drops any
                            // queued persist requests before the menu opens; the loop body is
                            // empty because tryReceive itself removes each element until the
                            // channel is empty.
                            guideInput.persistToken += 1L
                            while (guidePersistSignals.tryReceive().getOrNull() != null) {
                            }
                            // Uses the channel read when the timer fired; setting contextMenuOpen
                            // afterwards also stops the repeat path below from opening the menu a
                            // second time.
                            detailChannel.value = selected
                            selected?.let { onFocusedChannelChange(it) }
                            contextMenuOpen.value = true
                        }
                    }
                    // Repeat-based long press: a KeyDown with repeatCount above 0 or the
                    // isLongPress flag opens the menu at once; whichever of this and the timer
                    // comes first wins, since the timer returns once contextMenuOpen is set.
                    if (!guideOkLongHandled.value &&
                        guideGridFocused.value &&
                        !contextMenuOpen.value &&
                        (native.repeatCount > 0 || native.isLongPress)
                    ) {
                        guideOkLongHandled.value = true
                        guideInput.persistToken += 1L
                        // Discard any pending persist requests before opening the context menu
                        while (guidePersistSignals.tryReceive().getOrNull() != null) {
                        }
                        // Same steps as the timer path, but with the focused channel at this
                        // moment.
                        detailChannel.value = focusedChannel.value
                        focusedChannel.value?.let { onFocusedChannelChange(it) }
                        contextMenuOpen.value = true
                    }
                    // Every OK KeyDown in this branch is consumed, including repeats after the
                    // menu is open.
                    return true
                }
                keyEvent.type == KeyEventType.KeyUp -> {
                    // A KeyUp with no tracked KeyDown is swallowed without doing anything.
                    if (!guideOkDown.value) return true
                    // Read before the reset on the next lines clears it.
                    val wasLongHandled = guideOkLongHandled.value
                    guideOkDown.value = false
                    guideOkPressToken.value = 0L
                    guideOkLongHandled.value = false
                    // Activation happens only on release, so that a hold can still become the
                    // context menu instead.
                    if (!wasLongHandled && !contextMenuOpen.value) {
                        // Clamps to the list, so index 12 in a 10-item list becomes 9; for an
                        // empty list lastIndex is -1, coerceAtLeast(0) gives the range 0..0, and
                        // getOrNull(0) returns null, so nothing is activated.
                        val selectedIndex = focusedChannelIndexState.intValue.coerceIn(0, list.lastIndex.coerceAtLeast(0))
                        list.getOrNull(selectedIndex)?.let { playable ->
                            focusedChannel.value = playable
                            activateGuideSelection(
                                guideInput = guideInput,
                                guidePersistSignals = guidePersistSignals,
                                onFocusedChannelChange = onFocusedChannelChange,
                                onPlayCatchup = onPlayCatchup,
                                previewChannel = previewChannel,
                                onPlayLive = onPlayLive,
                                list = list,
                                onPreviewChannel = onPreviewChannel,
                                focusedChannel = focusedChannel,
                                detailChannel = detailChannel,
                                nowMillis = nowMillis,
                                selectedChannel = playable,
                                selectedIndex = selectedIndex,
                                focusedProgram = focusedProgram.value,
                            )
                        }
                    }
                    return true
                }
            }
        }
        val isVerticalDpad = keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP ||
            keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
        // Vertical handling needs a focused grid, a non-empty list and no open menu or modal.
        if (guideGridFocused.value && list.isNotEmpty() && isVerticalDpad && !modalUiOpen && !contextMenuOpen.value) {
            // UP maps to -1 and DOWN to 1, the step passed to moveGuideChannelOne.
            val direction = if (
                keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
            ) {
                -1
            } else {
                1
            }
            when (keyEvent.type) {
                KeyEventType.KeyDown -> {
                    // A fresh press (repeatCount 0) or a change of direction during a hold moves
                    // at once and restarts tracking from this event's downTime and eventTime.
                    if (native.repeatCount == 0 || guideInput.verticalDirection != direction) {
                        guideInput.verticalDirection = direction
                        guideInput.pressToken = native.downTime
                        guideInput.lastVerticalMoveEventTime = native.eventTime
                        moveGuideChannelOne(
                            list = list,
                            focusedChannelIndexState = focusedChannelIndexState,
                            guideVisibleRows = guideVisibleRows,
                            guideViewportFirstIndexState = guideViewportFirstIndexState,
                            guideAnchorRow = guideAnchorRow,
                            guideInput = guideInput,
                            guideDetailSignals = guideDetailSignals,
                            guideTelemetryEnabled = guideTelemetryEnabled,
                            guideTelemetrySignals = guideTelemetrySignals,
                            direction = direction,
                        )
                    } else if (native.eventTime - guideInput.lastVerticalMoveEventTime >= 28L) {
                        // Throttle repeated moves while the key is held
                        guideInput.lastVerticalMoveEventTime = native.eventTime
                        // Repeats closer than 28 ms to the last move are consumed without moving;
                        // after a move at eventTime 1000, a repeat at 1020 does nothing and one at
                        // 1030 moves.
                        moveGuideChannelOne(
                            list = list,
                            focusedChannelIndexState = focusedChannelIndexState,
                            guideVisibleRows = guideVisibleRows,
                            guideViewportFirstIndexState = guideViewportFirstIndexState,
                            guideAnchorRow = guideAnchorRow,
                            guideInput = guideInput,
                            guideDetailSignals = guideDetailSignals,
                            guideTelemetryEnabled = guideTelemetryEnabled,
                            guideTelemetrySignals = guideTelemetrySignals,
                            direction = direction,
                        )
                    }
                    return true
                }
                KeyEventType.KeyUp -> {
                    val releasedDirection = direction
                    // Tracking is cleared only when the released key matches the direction being
                    // held, so releasing UP after DOWN took over leaves DOWN's state in place.
                    if (guideInput.verticalDirection == releasedDirection) {
                        guideInput.verticalDirection = 0
                        guideInput.pressToken = 0L
                        guideInput.lastVerticalMoveEventTime = 0L
                    }
                    // Every vertical KeyUp requests a persist of the current index; if the channel
                    // cannot take the value, trySend drops it without throwing.
                    val selectedIndex = focusedChannelIndexState.intValue
                    guideInput.persistToken += 1L
                    guidePersistSignals.trySend(selectedIndex)
                    return true
                }
            }
        }
        // From here on only KeyDown events are handled; other types pass through.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // Left, right and menu are ignored while any menu or modal is open, returning false so
        // other handlers can use the key.
        if (contextMenuOpen.value || modalUiOpen) return false
        if (guideGridFocused.value && list.isNotEmpty()) {
            // Left browses with direction -1 and right with 1; the result of browseGuideProgram
            // decides whether the key is consumed.
            if (keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
                return browseGuideProgram(
                    list = list,
                    focusedChannelIndexState = focusedChannelIndexState,
                    programsFor = programsFor,
                    currentSlotStart = currentSlotStart,
                    slotMillis = slotMillis,
                    requestEpg = requestEpg,
                    focusedChannel = focusedChannel,
                    detailChannel = detailChannel,
                    timelineOffsetSlots = timelineOffsetSlots,
                    focusedProgram = focusedProgram,
                    nowMillis = nowMillis,
                    guideInput = guideInput,
                    guideDetailSignals = guideDetailSignals,
                    guidePersistSignals = guidePersistSignals,
                    guideKeyScope = guideKeyScope,
                    categoryId = categoryId,
                    previewCategoryId = previewCategoryId,
                    guideCategoryRailVisible = guideCategoryRailVisible,
                    guideGridFocused = guideGridFocused,
                    moveFocusToChannels = moveFocusToChannels,
                    selectedCategoryFocusRequester = selectedCategoryFocusRequester,
                    direction = -1,
                )
            }
            if (keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT) {
                return browseGuideProgram(
                    list = list,
                    focusedChannelIndexState = focusedChannelIndexState,
                    programsFor = programsFor,
                    currentSlotStart = currentSlotStart,
                    slotMillis = slotMillis,
                    requestEpg = requestEpg,
                    focusedChannel = focusedChannel,
                    detailChannel = detailChannel,
                    timelineOffsetSlots = timelineOffsetSlots,
                    focusedProgram = focusedProgram,
                    nowMillis = nowMillis,
                    guideInput = guideInput,
                    guideDetailSignals = guideDetailSignals,
                    guidePersistSignals = guidePersistSignals,
                    guideKeyScope = guideKeyScope,
                    categoryId = categoryId,
                    previewCategoryId = previewCategoryId,
                    guideCategoryRailVisible = guideCategoryRailVisible,
                    guideGridFocused = guideGridFocused,
                    moveFocusToChannels = moveFocusToChannels,
                    selectedCategoryFocusRequester = selectedCategoryFocusRequester,
                    direction = 1,
                )
            }
        }
        if (keyCode == AndroidKeyEvent.KEYCODE_MENU) {
            // On the category rail, menu opens the management menu only when isPremium is true;
            // otherwise it falls through to the channel branch.
            if (guideCategoryRailFocused.value && isPremium) {
                managementMenuOpen.value = true
            } else if (list.isNotEmpty()) {
                // Takes the row at the focus index, or keeps the previous focusedChannel if the
                // index is out of range; the context menu opens only if that leaves a channel.
                focusedChannel.value = list.getOrNull(focusedChannelIndexState.intValue) ?: focusedChannel.value
                contextMenuOpen.value = focusedChannel.value != null
            }
            // Menu is always consumed, even when nothing opens, as with an empty list off the
            // rail.
            return true
        }
        // Any other key or event is left unhandled.
        return false
    }
}
