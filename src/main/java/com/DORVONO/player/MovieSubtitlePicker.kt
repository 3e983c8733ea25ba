/*
 * Turns Media3 track info into a list of subtitle choices and shows them in a dialog where the
 * viewer picks a track or turns subtitles off. movieSubtitleChoices makes one MovieSubtitleChoice
 * for each supported text track, keeping its group, track index, label and selected state.
 * MovieSubtitlePicker marks and focuses the current row and reports the pick through onChoose,
 * where null means off.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Walks groups in Tracks order and tracks in index order, so the list follows the player's track
 * order; unsupported tracks are skipped and never appear.
 */
internal fun movieSubtitleChoices(tracks: Tracks): List<MovieSubtitleChoice> = buildList {
    tracks.groups
        .filter { group -> group.type == C.TRACK_TYPE_TEXT }
        .forEach { group ->
            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index)) continue
                val format = group.getTrackFormat(index)
                // Inside buildList, size is the number of choices already added, so each label
                // gets this choice's zero-based position in the finished list.
                add(
                    MovieSubtitleChoice(
                        group,
                        index,
                        movieSubtitleLabel(format.language, format.label, size),
                        group.isTrackSelected(index)
                    )
                )
            }
        }
}

@Composable
internal fun MovieSubtitlePicker(
    choices: List<MovieSubtitleChoice>,
    enabled: Boolean,
    onChoose: (MovieSubtitleChoice?) -> Unit,
    onDismiss: () -> Unit
) {
    // Row 0 is "Off"; subtitle choices start at row 1.
    val initialSelectionIndex = if (enabled) {
        // indexOfFirst gives -1 when no choice is selected, so adding 1 lands on row 0 and Off is
        // marked; with the second choice selected it gives 1 + 1 = 2.
        choices.indexOfFirst { it.selected } + 1
    } else {
        // While subtitles are disabled, Off is marked even if a track still reports itself
        // selected.
        0
    }
    // Starts the list scrolled to the marked row, so that row is composed and can take focus.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialSelectionIndex)
    val focusRequester = remember { FocusRequester() }

    // Platform default width is turned off, so the Column's limits of at most 640 dp and 90
    // percent of the width set the dialog size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth(0.90f)
                .background(Color(0xFF101820), RoundedCornerShape(14.dp))
                .padding(24.dp)
        ) {
            Text("Subtitles", color = Color.White, fontSize = 24.sp)
            // With no choices, only this message, the Off row and Close are shown, so the viewer
            // can still turn subtitles off.
            if (choices.isEmpty()) {
                Text(
                    text = "No supported subtitle tracks are available for this video.",
                    color = DvMuted,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
            ) {
                item {
                    val label = if (initialSelectionIndex == 0) "Off — selected" else "Off"
                    // Only the marked row attaches the shared FocusRequester, so at most one row
                    // receives the initial focus.
                    DORVONOCompactButton(
                        label,
                        Modifier
                            .fillMaxWidth()
                            .then(
                                if (initialSelectionIndex == 0) Modifier.focusRequester(focusRequester)
                                else Modifier
                            )
                    ) { onChoose(null) }
                }
                itemsIndexed(
                    items = choices
                ) { index, choice ->
                    val selectionIndex = index + 1
                    // Rows are offset by one because Off takes row 0.
                    val label = choice.label + if (selectionIndex == initialSelectionIndex) " — selected" else ""
                    DORVONOCompactButton(
                        label,
                        Modifier
                            .fillMaxWidth()
                            .then(
                                if (selectionIndex == initialSelectionIndex) Modifier.focusRequester(focusRequester)
                                else Modifier
                            )
                    ) { onChoose(choice) }
                }
            }
            DORVONOCompactButton(
                "Close",
                Modifier.fillMaxWidth(),
                onClick = onDismiss
            )
        }
        // Runs once when the dialog content enters composition, waits 80 ms, then focuses the
        // marked row; runCatching drops any exception requestFocus throws if no row holds the
        // requester.
        LaunchedEffect(Unit) {
            delay(80)
            runCatching { focusRequester.requestFocus() }
        }
    }
}
