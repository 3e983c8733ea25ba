/*
 * Builds the row shown for one recording in a lazy list. The list calls invoke with an item scope
 * and a position, and the row shows a wide play button and a delete button for the recording at
 * that position. Both click handlers are remembered, so recomposition reuses them until their keys
 * change. The shared refresh counter is handed to the delete action.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordingsItemContent(
    private val items: List<RecordingItem>,
    private val onPlay: (RecordingItem) -> Unit,
    private val refresh: MutableState<Int>
) {
    @Composable
 operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this throws.
        val r = items[index]
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DORVONOCompactButton(
                title = r.channelName,
                modifier = Modifier.width(700.dp),
                onClick = remember(onPlay, r) { PlayRecordingAction(onPlay = onPlay, item = r) }
            )
            DORVONOCompactButton(
                title = "Delete",
                onClick = remember(r) { DeleteRecordingAction(this, r, refresh) }
            )
        }
    }
}
