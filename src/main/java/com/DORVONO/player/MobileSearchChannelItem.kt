/*
 * Draws one channel row in a lazy search-results list. The channel is read from items by index,
 * and its current programme comes from the programmes the supplied lookup returns for it. Guide
 * data is requested once per channel key. Tapping the row passes the results list and the index to
 * the play callback.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun LazyItemScope.MobileSearchChannelItem(
    items: List<TvChannel>,
    programsFor: (TvChannel) -> List<EpgProgram>,
    requestEpg: (TvChannel) -> Unit,
    onPlay: (List<TvChannel>, Int) -> Unit,
    results: List<TvChannel>,
    index: Int,
) {
    val channel = items[index]
    val currentProgram = currentProgram(programsFor(channel))

    // Keyed on channel.key, so the request runs when the row first appears or its channel changes,
    // not on every recomposition.
    LaunchedEffect(channel.key) {
        requestEpgIfMissing(index, programsFor, channel, requestEpg)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DvPanel, RoundedCornerShape(12.dp))
            .clickable(onClick = { onPlay(results, index) })
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = channel.name,
            color = Color.White,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Shows the current programme's title and falls back to the channel's group name when
        // there is no current programme.
        Text(
            text = currentProgram?.title ?: channel.groupName,
            modifier = Modifier.padding(top = 4.dp),
            color = DvMuted,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
