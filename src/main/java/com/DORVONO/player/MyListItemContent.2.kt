package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId

/**
 * Row for one My List programme: click or forward key plays it, and long press removes it.
 */
internal class MyListItemContent(
    private val items: List<MyListProgram>,
    private val now: Long,
    private val guideZone: ZoneId,
    private val channelsByKey: Map<String, TvChannel>,
    private val onPlayChannel: (TvChannel) -> Unit,
    private val onRemove: (MyListProgram) -> Unit,
    private val focused: MutableState<MyListProgram?>,
    private val ordered: List<MyListProgram>,
    private val firstFocus: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        val item = items[index]
                        // The end time is exclusive. At now == endMillis the item already counts
                        // as ended.
                        val past = now >= item.endMillis
                        val upcoming = now < item.startMillis
                        // Upcoming is checked first. With neither flag set the programme is on air
                        // and shows its full time range.
                        val prefix = when {
                            upcoming -> formatMyListStart(item.startMillis, guideZone)
                            past -> "ENDED • ${formatMyListStart(item.startMillis, guideZone)}"
                            else -> "NOW • ${formatProgramTime(EpgProgram(item.channelKey, item.title, item.description, item.startMillis, item.endMillis), guideZone)}"
                        }
        // Only the row whose key matches the first item of `ordered` gets firstFocus. The 550 ms
        // hold triggers removal.
        GuideCategoryLongPressButton(
                            title = "${item.title}   •   ${item.channelName}   •   $prefix",
                            onClick = MyListPlayAction(item, channelsByKey, onPlayChannel),
                            onLongClick = MyListRemoveAction(item, onRemove),
                            forwardKeyDown = MyListPlayCallback(item, channelsByKey, onPlayChannel),
                            onFocus = MyListFocusAction(item, channelsByKey, focused),
                            modifier = if (item.key == ordered.firstOrNull()?.key) Modifier.focusRequester(firstFocus) else Modifier,
                            height = 44.dp,
                            fontSize = 12.sp,
                            longPressMillis = 550L,
                            allowDpadLeftFocusBlock = false,
                            consumeKeyEvents = true
        )
    }
}
