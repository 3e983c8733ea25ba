/*
 * Turns the guide's D-pad keys into state changes: vertical row moves, horizontal programme steps
 * and OK activation. Each function writes the shared Compose states and GuideKeyInputState
 * directly, then posts the row index to conflated channels, so a consumer sees only the latest
 * index. Every post follows a bump of the matching token (detailToken or persistToken), so each
 * send comes with a new token value. Row moves and programme steps also stamp
 * lastNavigationUptimeMillis, which awaitGuideNavigationIdle reads to hold back work while keys
 * are arriving.
 */
package com.DORVONO.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** True when a channel can replay a past programme: Xtream archive or an M3U catch-up template. */
internal fun guideCatchupAvailable(channel: TvChannel, program: EpgProgram?, nowMillis: Long): Boolean =
    program != null && program.endMillis <= nowMillis && (channel.archiveEnabled || channel.catchupSource.isNotBlank())

/**
 * Short OK on a guide row: a past programme with catch-up plays it; the row already in the preview
 * goes full screen; any other row starts its preview.
 */
internal fun activateGuideSelection(
    guideInput: GuideKeyInputState,
    guidePersistSignals: Channel<Int>,
    onFocusedChannelChange: (TvChannel) -> Unit,
    onPlayCatchup: (TvChannel, EpgProgram) -> Unit,
    previewChannel: TvChannel?,
    onPlayLive: (List<TvChannel>, Int) -> Unit,
    list: List<TvChannel>,
    onPreviewChannel: (TvChannel) -> Unit,
    focusedChannel: MutableState<TvChannel?>,
    detailChannel: MutableState<TvChannel?>,
    nowMillis: MutableState<Long>,
    selectedChannel: TvChannel,
    selectedIndex: Int,
    focusedProgram: EpgProgram?,
) {
    // Focus and detail move to the pressed row before any action, so the header shows this channel
    // whichever branch runs below.
    focusedChannel.value = selectedChannel
    detailChannel.value = selectedChannel
    onFocusedChannelChange(selectedChannel)
    guideInput.persistToken += 1L
    guidePersistSignals.trySend(selectedIndex)
    when {
        // Catch-up wins only when the focused programme belongs to this row; a programme still
        // focused from another channel falls through to the preview or live branches.
        focusedProgram != null && focusedProgram.channelKey == selectedChannel.key &&
            guideCatchupAvailable(selectedChannel, focusedProgram, nowMillis.value) ->
            onPlayCatchup(selectedChannel, focusedProgram)
        // A second OK on the channel already in the preview plays live from this list at the
        // selected index.
        previewChannel?.key == selectedChannel.key -> onPlayLive(list, selectedIndex)
        else -> onPreviewChannel(selectedChannel)
    }
}

/** Moves the guide focus one row up or down, keeping it on the anchor row of the viewport. */
internal fun moveGuideChannelOne(
    list: List<TvChannel>,
    focusedChannelIndexState: MutableIntState,
    guideVisibleRows: Int,
    guideViewportFirstIndexState: MutableIntState,
    guideAnchorRow: Int,
    guideInput: GuideKeyInputState,
    guideDetailSignals: Channel<Int>,
    guideTelemetryEnabled: Boolean,
    guideTelemetrySignals: Channel<Unit>,
    direction: Int,
) {
    if (list.isEmpty()) return
    // The index is clamped, so Up on the first row or Down on the last keeps the focus where it is
    // but still sends the signals again.
    val index = (focusedChannelIndexState.intValue + direction).coerceIn(0, list.lastIndex)
    focusedChannelIndexState.intValue = index
    val maxFirst = (list.size - guideVisibleRows).coerceAtLeast(0)
    // Example: 20 channels, 7 visible rows, anchor 2: focus 10 puts the first visible row at 8;
    // focus 1 clamps it to 0 and focus 19 to maxFirst 13, so near the ends the focus leaves the
    // anchor row.
    guideViewportFirstIndexState.intValue = (index - guideAnchorRow).coerceIn(0, maxFirst)
    guideInput.lastNavigationUptimeMillis = SystemClock.uptimeMillis()
    guideInput.detailToken += 1L
    guideDetailSignals.trySend(index)
    if (guideTelemetryEnabled) guideTelemetrySignals.trySend(Unit)
}

/**
 * Left/Right on a guide row steps to the previous or next programme and shifts the timeline to it.
 * Left with no earlier programme opens the category rail. Returns true when the key is consumed.
 */
internal fun browseGuideProgram(
    list: List<TvChannel>,
    focusedChannelIndexState: MutableIntState,
    programsFor: (TvChannel) -> List<EpgProgram>,
    currentSlotStart: Long,
    slotMillis: Long,
    requestEpg: (TvChannel) -> Unit,
    focusedChannel: MutableState<TvChannel?>,
    detailChannel: MutableState<TvChannel?>,
    timelineOffsetSlots: MutableState<Int>,
    focusedProgram: MutableState<EpgProgram?>,
    nowMillis: MutableState<Long>,
    guideInput: GuideKeyInputState,
    guideDetailSignals: Channel<Int>,
    guidePersistSignals: Channel<Int>,
    guideKeyScope: CoroutineScope,
    categoryId: MutableState<String>,
    previewCategoryId: MutableState<String>,
    guideCategoryRailVisible: MutableState<Boolean>,
    guideGridFocused: MutableState<Boolean>,
    moveFocusToChannels: MutableState<Boolean>,
    selectedCategoryFocusRequester: FocusRequester,
    direction: Int,
): Boolean {
    if (list.isEmpty()) return false
    // The stored index is clamped because the list can be shorter than it was when the index was
    // stored.
    val index = focusedChannelIndexState.intValue.coerceIn(0, list.lastIndex)
    val channel = list[index]
    focusedChannel.value = channel
    detailChannel.value = channel
    guideInput.lastNavigationUptimeMillis = SystemClock.uptimeMillis()
    val programs = programsFor(channel)
    // An empty row queues its EPG load, but the key still acts on the empty list: Right is
    // consumed and Left opens the rail.
    if (programs.isEmpty()) requestEpg(channel)
    val now = nowMillis.value
    // The focused programme is kept only if it is on this row and still in the loaded list;
    // otherwise stepping starts from the programme on air now.
    val current = focusedProgram.value?.takeIf { it.channelKey == channel.key && it in programs }
        ?: programs.firstOrNull { it.startMillis <= now && now < it.endMillis }
    val next = when {
        // With nothing on air, Right goes to the first programme that has not yet ended, and Left
        // has no starting point, so it opens the rail.
        current == null -> if (direction > 0) programs.firstOrNull { it.endMillis > now } else null
        // Overlapping entries are skipped: the next programme must start at or after the current
        // end, and the previous one must end at or before the current start.
        direction > 0 -> programs.firstOrNull { it.startMillis >= current.endMillis }
        else -> programs.lastOrNull { it.endMillis <= current.startMillis }
    }
    if (next == null) {
        // Right past the last programme is consumed, so the key goes no further than the grid.
        if (direction > 0) return true
        // Nothing earlier on this row: the rail opens on the selected category and takes focus.
        moveFocusToChannels.value = false
        guideCategoryRailVisible.value = true
        previewCategoryId.value = categoryId.value
        guideGridFocused.value = false
        // Focus is requested in a coroutine, after the rail has just been made visible;
        // runCatching absorbs the failure of a requester that is not attached yet.
        guideKeyScope.launch { runCatching { selectedCategoryFocusRequester.requestFocus() } }
        return true
    }
    focusedProgram.value = next
    // Example: 30-minute slots, current slot at 20:00, next programme at 21:15: floorDiv gives 2,
    // so the window starts at 21:00; a start of 19:45 rounds down to -1; a programme on air resets
    // the offset to 0.
    timelineOffsetSlots.value =
        if (next.startMillis <= now && now < next.endMillis) 0
        else Math.floorDiv(next.startMillis - currentSlotStart, slotMillis).toInt()
    guideInput.detailToken += 1L
    guideDetailSignals.trySend(index)
    guideInput.persistToken += 1L
    guidePersistSignals.trySend(index)
    return true
}
