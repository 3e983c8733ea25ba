/*
 * Renders one channel from items as a full-width button labelled with its name, and a click hands
 * that channel, the target slot and the caller's multi-view states to MultiViewSlotPick. The
 * slots, layoutCount and pickingSlot values are MutableState holders that the caller also holds,
 * so this item and the caller work on the same holders.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class MultiViewChannelItem(
    private val items: List<com.DORVONO.player.TvChannel>,
    private val slots: MutableState<List<TvChannel?>>,
    private val slot: Int,
    private val initialPickerSlot: Int?,
    private val layoutCount: MutableState<Int>,
    private val onStart: (List<com.DORVONO.player.TvChannel>) -> Unit,
    private val pickingSlot: MutableState<Int?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        val slotValue = slot
        val initialSlotValue = initialPickerSlot
        // The remember keys include the MutableState holders themselves, not their values.
        // Changing slots.value therefore keeps the cached MultiViewSlotPick handler, and onClick
        // stays the same instance across recompositions. Only a new channel, a new slot, or a new
        // holder or callback object builds a new handler.
        MobileActionButton(
            label = channel.name,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(
                slots,
                slotValue,
                channel,
                initialSlotValue,
                layoutCount,
                onStart,
                pickingSlot,
            ) {
                MultiViewSlotPick(
                    slotValue,
                    channel,
                    initialSlotValue,
                    onStart,
                    slots,
                    layoutCount,
                    pickingSlot,
                )
            },
        )
    }
}
