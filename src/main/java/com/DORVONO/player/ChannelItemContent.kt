/*
 * Draws the channel row at a given index: its name plus a subtitle from its current guide entry.
 * Guide data is read via programsFor and requested via requestEpg from a keyed effect, and a click
 * passes channels and the index to onPlay.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

class ChannelItemContent(
    private val items: List<TvChannel>,
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val requestEpg: (TvChannel) -> Unit,
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val channels: List<TvChannel>,
    // A long press opens the channel's management, where the screen offers it (Premium).
    private val onLongPress: ((TvChannel) -> Unit)? = null,
) {
@OptIn(ExperimentalFoundationApi::class)
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    val channel = items[index]
    val now = currentProgram(programsFor(channel))
    // Only the first rows fetch their guide on their own.
    LaunchedEffect(channel.key) {
        // Keyed on channel.key, the effect runs once per channel rather than on every
        // recomposition; e.g. index 5 with no programs requests once, while index 12 never
        // requests.
        if (index < 12 && programsFor(channel).isEmpty()) requestEpg(channel)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(DvPanel, RoundedCornerShape(12.dp))
            .combinedClickable(onLongClick = onLongPress?.let { { it(channel) } }) { onPlay(channels, index) }
            .padding(14.dp),
    ) {
        Text(channel.name, color = Color.White, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Falls back from the current program's title to the group name, then to the fixed text
        // when the group name is blank.
        Text(
            now?.title ?: channel.groupName.ifBlank { "Tap to watch" },
            color = DvMuted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

}
