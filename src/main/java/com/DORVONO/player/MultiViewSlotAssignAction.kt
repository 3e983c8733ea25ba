/*
 * Puts a channel into one multi-view slot and then either starts playback or clears pickingSlot.
 * Playback starts only when initialPickerSlot is set and the first layoutCount slots all hold a
 * channel.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class MultiViewSlotAssignAction(
    private val slot: Int,
    private val channel: TvChannel,
    private val initialPickerSlot: Int?,
    private val onStart: (List<TvChannel>) -> Unit,
    private val slots: MutableState<List<TvChannel?>>,
    private val layoutCount: MutableState<Int>,
    private val pickingSlot: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // The copy gives the state a new list instead of changing the old one in place, and an
        // out-of-range slot throws here.
        val nextSlots = slots.value.toMutableList().also { it[slot] = channel }
        slots.value = nextSlots
        if (initialPickerSlot != null) {
            // Start right away once every slot of the chosen layout holds a channel
            val filled = nextSlots.take(layoutCount.value).count { it != null } == layoutCount.value
            // With layoutCount 2 and slots [A, null, C], only [A, null] is checked, so nothing
            // starts and pickingSlot is cleared.
            if (filled) {
                onStart(nextSlots.take(layoutCount.value).filterNotNull())
            } else {
                pickingSlot.value = null
            }
        } else {
            pickingSlot.value = null
        }
    }
}
