/*
 * Draws one recording card for a lazy list: invoking an instance with an index looks up that
 * recording, shows its channel name, and lays out Play and Delete buttons side by side. Play
 * forwards the item to the supplied callback, while Delete builds a DeleteRecordingAction from the
 * item and the shared refresh state.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class RecordingItemContent(
    private val items: List<RecordingItem>,
    private val onPlay: (RecordingItem) -> Unit,
    private val refresh: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and an out-of-range value throws.
        val item = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .background(DvPanel, RoundedCornerShape(12.dp))
                .padding(13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Long channel names are cut at two lines with an ellipsis.
            Text(
                item.channelName,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Each button has weight 1f, so the two split the row width equally with 8 dp between
            // them.
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Playback is only offered once the recording has completed
                MobileActionButton("Play", Modifier.weight(1f), item.completed) { onPlay(item) }
                MobileActionButton(
                    "Delete",
                    Modifier.weight(1f),
                ) {
                    // A fresh delete action is built on every click and run at once.
                    DeleteRecordingAction(this, item, refresh)()
                }
            }
        }
    }
}
