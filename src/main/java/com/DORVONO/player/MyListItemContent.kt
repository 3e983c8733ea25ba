/*
 * Builds the My List rows, one saved programme per lazy-list index. MyListItemContent draws a card
 * with title, channel, start time, optional description and Watch/Remove buttons.
 * MyListTvItemContent draws one long-press button whose label states whether the programme is
 * upcoming, running or ended. Both classes find the programme's channel in channelsByKey by
 * channelKey, send removal through MyListRemoveAction, and only call back to the caller without
 * changing any list themselves.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.time.Instant
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.time.ZoneId

/**
 * The list, lookup map and callbacks are fixed vals, so showing a changed list or map takes a new
 * instance.
 */
class MyListItemContent(
    private val items: List<com.DORVONO.player.MyListProgram>,
    private val dateFormatter: DateTimeFormatter,
    private val channelsByKey: Map<String, com.DORVONO.player.TvChannel>,
    private val onPlayChannel: (com.DORVONO.player.TvChannel) -> Unit,
    private val onRemove: (com.DORVONO.player.MyListProgram) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        Column(
            modifier = Modifier.fillMaxWidth().background(DvPanel, RoundedCornerShape(12.dp)).padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.title,
                color = Color.White,
                fontSize = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text(
                text = item.channelName,
                color = Color(0xFF49B9FF),
                fontSize = 12.sp,
                modifier = Modifier.padding(
                    top = 4.dp,
                ),
            )
            // An Instant has no calendar fields of its own, so dateFormatter must carry a zone
            // (for example via withZone) for its date and time parts to format.
            Text(
                text = dateFormatter.format(Instant.ofEpochMilli(item.startMillis)),
                color = DvMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(
                    top = 3.dp,
                ),
            )
            // A description that is empty or only whitespace skips this text and its 6dp top
            // padding entirely.
            if (item.description.isNotBlank()) {
                Text(
                    text = item.description,
                    color = DvMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(
                        top = 6.dp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Spacer(modifier = Modifier.height(9.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button shows as selected only when channelsByKey has an entry for
                // item.channelKey. Without one, a click does nothing, because MyListWatchAction
                // skips a missing channel.
                MobileActionButton(
                    label = "Watch channel",
                    modifier = Modifier.weight(1f),
                    selected = channelsByKey[item.channelKey] != null,
                    onClick = remember(
                        channelsByKey,
                        item,
                        onPlayChannel,
                    ) {
                        // remember keeps one MyListWatchAction per map, item and callback, so the
                        // button gets the same onClick until one of the three changes.
                        MyListWatchAction(
                            channelsByKey = channelsByKey,
                            item = item,
                            onPlayChannel = onPlayChannel,
                        )
                    },
                )
                MobileActionButton(
                    label = "Remove",
                    modifier = Modifier.weight(1f),
                    onClick = remember(onRemove, item) {
                        MyListRemoveAction(
                            onRemove = onRemove,
                            item = item,
                        )
                    },
                )
            }
        }
    }
}

/**
 * TV row for one My List programme: click or forward key plays it, and long press removes it.
 */
internal class MyListTvItemContent(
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
                        // Classifies the programme against the fixed now. For example, with start
                        // 1000 and end 2000, now 999 is upcoming, 1000 to 1999 is NOW, and 2000
                        // onward is ENDED, since endMillis itself counts as past.
                        val past = now >= item.endMillis
                        val upcoming = now < item.startMillis
                        // The running case wraps the item's fields in a temporary EpgProgram so
                        // that formatProgramTime, which takes an EpgProgram, can format it in
                        // guideZone.
                        val prefix = when {
                            // upcoming is tested first, so a programme whose start is still ahead
                            // shows only its formatted start with no label, even if its end is not
                            // after its start.
                            upcoming -> formatMyListStart(item.startMillis, guideZone)
                            past -> "ENDED • ${formatMyListStart(item.startMillis, guideZone)}"
                            else -> "NOW • ${formatProgramTime(EpgProgram(item.channelKey, item.title, item.description, item.startMillis, item.endMillis), guideZone)}"
                        }
        // Only the row whose key equals the first entry of ordered, not of items, gets firstFocus,
        // so the caller can move focus to that single row. With an empty ordered, no row gets it.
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
