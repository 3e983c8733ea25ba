/*
 * Draws one card in a lazy list of scheduled recordings, showing the program title, the channel
 * name and a full-width button that cancels that recording. The caller supplies the item's index,
 * and the card reads the matching entry from items. The card passes the shared refresh counter to
 * CancelRecordingAction, whose increment makes readers of that counter recompose so that the list
 * can reflect the cancellation.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class RecordingRowContent(
    private val items: List<ScheduledRecording>,
    private val context: Context,
    private val refresh: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Throws if idx is outside items, so the list's item count must match items.size.
        val r = items[idx]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DvPanel, RoundedCornerShape(12.dp))
                .padding(13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A title longer than two lines is cut off with an ellipsis.
            Text(
                r.programTitle,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(r.channelName, color = DvMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
            Spacer(Modifier.height(7.dp))
            // remember is keyed on context and r, so recompositions reuse one
            // CancelRecordingAction until either of them changes, which keeps onClick stable.
            MobileActionButton(
                "Cancel scheduled recording",
                Modifier.fillMaxWidth(),
                onClick = remember(context, r) { CancelRecordingAction(context, r, refresh) }
            )
        }
    }
}
