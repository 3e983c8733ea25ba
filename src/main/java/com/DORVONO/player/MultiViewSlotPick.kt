/*
 * Fills one multi-view slot with the picked channel. When the picker was opened with an initial
 * slot and the layout is now full, it starts playback; otherwise it closes the picker.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

// MultiViewSetupScreen: fill the slot, then start once every slot of the layout is set
internal class MultiViewSlotPick(
    private val slot: Int,
    private val channel: TvChannel,
    private val initialPickerSlot: Int?,
    private val onStart: (List<TvChannel>) -> Unit,
    private val slots: MutableState<List<TvChannel?>>,
    private val layoutCount: MutableState<Int>,
    private val pickingSlot: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Copying makes a new list, so assigning it changes the state's value; it[slot] throws if
        // slot is outside the list.
        val next = slots.value
            .toMutableList()
            .also { it[slot] = channel }
        slots.value = next
        if (initialPickerSlot != null) {
            val visible = next.take(layoutCount.value).filterNotNull()
            // For example, with layoutCount 4 and slots [A, B, null, D, E], take gives [A, B,
            // null, D] and filtering leaves 3, so the picker closes instead.
            if (visible.size == layoutCount.value) {
                onStart(visible)
            } else {
                pickingSlot.value = null
            }
        } else {
            pickingSlot.value = null
        }
    }
}
