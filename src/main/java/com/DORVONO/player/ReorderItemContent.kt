/*
 * Draws one row of the category reorder list as a lazy-list item. It reads the category at the
 * given index and compares its id with the shared selected-id state. Because selectedId is state
 * read during composition, changing it recomposes the rows, so the highlight follows the
 * selection.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

/** One row of the category reorder list: position number and name, highlighted when selected. */
internal class ReorderItemContent(
    private val items: List<TvCategory>,
    private val selectedId: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise the lookup throws.
        val cat = items[index]
        val sel = cat.id == selectedId.value
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .padding(vertical = 1.dp)
                .background(
                    if (sel) Color(0xFF173F60) else Color(0xFF25313F),
                    RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 10.dp)
        ) {
            // The shown position is one-based, so index 0 displays 1.
            Text("${index + 1}", Modifier.width(36.dp), color = DvMuted, fontSize = 10.sp)
            // Long names stay on a single line and end in an ellipsis inside the fixed-height row.
            Text(
                cat.name,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
