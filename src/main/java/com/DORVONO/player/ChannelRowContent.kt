/*
 * Lays out one channel's button as a single row split into three weighted columns: the channel
 * name, the current programme and the next programme. The weights are 0.3, 0.42 and 0.28, which
 * sum to 1, so the columns share the full width in that ratio. Each programme column shows its
 * title and, only when that programme is non-null, a smaller muted time line beneath it.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Button content for one channel: name, current programme and the one after it.
@Composable
internal fun RowScope.MultiViewChannelButtonContent(
    assigned: Boolean,
    channel: TvChannel,
    nowProgram: EpgProgram?,
    programs: List<EpgProgram>,
    upNextProgram: EpgProgram?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A check mark and space prefix the name only when assigned is true, and the name may wrap
        // to two lines before it is ellipsized.
        Text(
            text = (if (assigned) "\u2713 " else "") + channel.name,
            modifier = Modifier.weight(0.3f).padding(end = 10.dp),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Column(modifier = Modifier.weight(0.42f).padding(end = 10.dp)) {
            // With no current programme, an empty programs list is shown as the guide still
            // loading. A non-empty list with no current match is shown as "No information".
            Text(
                text = nowProgram?.title
                    ?: if (programs.isEmpty()) "Loading guide\u2026" else "No information",
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The time line is left out, not shown blank, so a missing current programme leaves
            // the column with only its title line.
            if (nowProgram != null) {
                Text(
                    text = formatProgramTimeCompact(nowProgram),
                    color = DvMuted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
        Column(modifier = Modifier.weight(0.28f)) {
            // A dash fills the column when there is no next programme.
            Text(
                text = upNextProgram?.title ?: "\u2014",
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (upNextProgram != null) {
                Text(
                    text = formatProgramTimeCompact(upNextProgram),
                    color = DvMuted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
    }
}
