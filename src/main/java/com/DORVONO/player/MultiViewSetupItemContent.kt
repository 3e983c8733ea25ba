/*
 * Draws one channel row in a lazy list and ties it to shared multi-view state. The row reads slots
 * for its check mark and programsFor for its now and next titles. On click it passes its channel
 * and all the shared states to a MultiViewSlotPick. Each time the row gains focus it calls
 * requestEpg for its channel.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

/**
 * One row of the multi-view channel picker. Clicking it puts this channel into position `slot` of
 * the shared slot list, by the same rule as MultiViewSlotPick.
 */
internal class MultiViewSetupItemContent(
    private val items: List<TvChannel>,
    private val slot: Int,
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val slots: MutableState<List<TvChannel?>>,
    private val initialPickerSlot: Int?,
    private val layoutCount: MutableState<Int>,
    private val onStart: (List<TvChannel>) -> Unit,
    private val pickingSlot: MutableState<Int?>,
    private val requestEpg: (TvChannel) -> Unit
) {
    /**
     * Called by the lazy list for each row. scope is not used, and index must lie within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    val channel = items[index]
                    // getOrNull keeps a slot past the end of the list from throwing. An empty or
                    // out-of-range slot leaves every row unselected.
                    val selected = slots.value.getOrNull(slot)?.key == channel.key
                    val programs = programsFor(channel)
                    val current = currentProgram(programs)
                    // Either program may be null, and listOfNotNull below then drops its part of
                    // the second line.
                    val upcoming = nextProgram(programs, current)

                    Button(
                        onClick = MultiViewSlotPick(slot, channel, initialPickerSlot, onStart, slots, layoutCount, pickingSlot),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .onFocusChanged { if (it.isFocused) requestEpg(channel) },
                        content = {
                            Column(Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) {
                                Text(
                                    (if (selected) "✓ " else "") + channel.name,
                                    maxLines = 1,
                                    fontSize = 11.sp
                                )
                                // With both programs present this reads like "Now: A    Next: B";
                                // with neither, the line is empty.
                                Text(
                                    listOfNotNull(
                                        current?.let { "Now: ${it.title}" },
                                        upcoming?.let { "Next: ${it.title}" }
                                    ).joinToString("    "),
                                    maxLines = 1,
                                    fontSize = 9.sp,
                                    color = Color(0xFFAFB8D8)
                                )
                            }
                        }
                    )
    }
}
