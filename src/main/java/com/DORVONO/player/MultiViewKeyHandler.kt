/*
 * Moves the selection around the multi-view tile grid with the D-pad and opens the channel editor
 * on a confirm key. The handler reads the shared selected index and exiting flag. Arrow keys write
 * a new index. Confirm keys go to editSelectedSafely, which sets the exiting flag, so invoke
 * ignores every key while that flag stays set.
 */
package com.DORVONO.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class MultiViewKeyHandler(
    private val visible: List<TvChannel>,
    private val exitingState: MutableState<Boolean>,
    private val selectedIndexState: MutableIntState,
    private val scope: CoroutineScope,
    private val onEditChannels: (List<TvChannel>, Int) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        val exiting = exitingState.value
        if (!exiting && event.type == KeyEventType.KeyDown) {
            // Tiles are laid out in a 2-column grid
            val row = selectedIndexState.value / 2
            val col = selectedIndexState.value % 2
            // The grid has at most two rows, so with one or two tiles Down stays on row 0, and
            // with more tiles Down can reach row 1, which holds indices 2 and 3.
            val maxRow = if (visible.size <= 2) 0 else 1
            // Left and Right clamp the column to 0..1, and Up and Down clamp the row, so a press
            // toward an edge gives back the current index. Any other key gives -1.
            val target = when (event.key.nativeKeyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> row * 2 + (col - 1).coerceAtLeast(0)
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> row * 2 + (col + 1).coerceAtMost(1)
                AndroidKeyEvent.KEYCODE_DPAD_UP -> (row - 1).coerceAtLeast(0) * 2 + col
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> (row + 1).coerceAtMost(maxRow) * 2 + col
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Confirm keys count as handled even if editing has already started, because
                    // true is returned whatever editSelectedSafely does.
                    editSelectedSafely(visible, scope, exitingState, selectedIndexState, onEditChannels)
                    return true
                }
                else -> -1
            }
            // Drops targets past the list. For example, with three tiles and index 1 selected,
            // Down gives 1*2+1 = 3, which is out of range, so the key is left unhandled.
            if (target >= 0 && target < visible.size) {
                selectedIndexState.intValue = target
                handled = true
            }
        }
        return handled
    }
}

/** Opens the channel editor once for the selected pane, after the tiles have had 140 ms to stop. */
internal fun editSelectedSafely(
    visible: List<TvChannel>,
    scope: CoroutineScope,
    exitingState: MutableState<Boolean>,
    selectedIndexState: MutableIntState,
    onEditChannels: (List<TvChannel>, Int) -> Unit
) {
    // Repeat confirm presses during the delay stop here.
    if (exitingState.value) return
    // Keeps the passed index inside the list even if the stored index is larger than the visible
    // list allows.
    val safeIndex = selectedIndexState.intValue.coerceIn(0, visible.lastIndex)
    // The flag is set before the coroutine starts, so keys that arrive during the delay are
    // already ignored by invoke.
    exitingState.value = true
    scope.launch {
        delay(140)
        onEditChannels(visible, safeIndex)
    }
}
