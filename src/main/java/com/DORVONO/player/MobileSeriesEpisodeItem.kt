/*
 * Draws one episode row in a lazy list. The episode is read from items by index and shown as an
 * episode-number label above its name, inside a rounded panel. Tapping anywhere on the row passes
 * that episode to onPlay.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun LazyItemScope.MobileSeriesEpisodeItem(
    items: List<SeriesEpisode>,
    onPlay: (SeriesEpisode) -> Unit,
    index: Int,
) {
    // Indexing throws if index is outside items, so callers must pass an index taken from this
    // same list.
    val episode = items[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DvPanel, RoundedCornerShape(12.dp))
            .clickable(onClick = { onPlay(episode) })
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Episode ${episode.episode}",
            color = Color(0xFF49B9FF),
            fontSize = 12.sp,
        )
        // Long names wrap to at most two lines and then end with an ellipsis.
        Text(
            text = episode.name,
            modifier = Modifier.padding(top = 3.dp),
            color = Color.White,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
