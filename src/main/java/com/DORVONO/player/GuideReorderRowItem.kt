/*
 * Draws one row of the reorder list: a marker column, the 1-based position, and the channel name
 * cut to one line with an ellipsis. The marker and name colors come from the moving and selected
 * flags passed in at construction, and moving takes priority over selected.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class GuideReorderRowItem(
    private val isMoving: Boolean,
    private val isSelected: Boolean,
    private val rowIndex: Int,
    private val item: TvChannel
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isMoving) "↕" else if (isSelected) "›" else "",
                modifier = Modifier.width(24.dp),
                color = if (isMoving) Color(0xFFFFC857) else Color.White,
                fontSize = 15.sp
            )
            // Position is shown 1-based, so rowIndex 0 reads as 1.
            Text("${rowIndex + 1}", Modifier.width(40.dp), DvMuted, fontSize = 10.sp)
            // The name takes the same highlight color as the marker only while moving; selection
            // alone leaves it white.
            Text(
                item.name,
                color = if (isMoving) Color(0xFFFFC857) else Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
