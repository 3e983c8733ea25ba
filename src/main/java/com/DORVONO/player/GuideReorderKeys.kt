/*
 * Handles D-pad keys while a row is in moving mode. Up maps to -1 and down to +1, and each
 * key-down passes that direction to moveSelected along with the shared moving, working-list,
 * selection and dirty states. The moving flag is a constructor value, so the handler only sees the
 * mode it was built with.
 */
package com.DORVONO.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal class GuideReorderKeys(
    private val isMoving: Boolean,
    private val movingKey: MutableState<String?>,
    private val workingChannels: MutableState<List<TvChannel>>,
    private val selectedKey: MutableState<String?>,
    private val dirty: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves the event unconsumed for other handlers.
        if (!isMoving) return false
        val direction = when (event.key.nativeKeyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> -1
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        // Keys other than up and down are not consumed.
        if (direction == 0) return false
        if (event.type == KeyEventType.KeyDown) {
            moveSelected(movingKey, workingChannels, selectedKey, dirty, direction)
        }
        // Both key-down and key-up of an up or down press are consumed, so the release does not
        // reach other handlers even though only key-down moves the row.
        return event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
    }
}
