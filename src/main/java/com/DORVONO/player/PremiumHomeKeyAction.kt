/*
 * Handles confirm keys on a home item. When enabled, it consumes both the key-down and key-up of
 * the three confirm keys and fires onClick on key-up alone.
 */
package com.DORVONO.player

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal class PremiumHomeKeyAction(
    private val enabled: Boolean,
    private val onClick: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
              // When disabled, every key passes on to other handlers.
              if (!enabled) return false
              val keyCode = event.key.nativeKeyCode
              // DPAD_CENTER, ENTER, NUMPAD_ENTER
              if (keyCode != 23 && keyCode != 66 && keyCode != 160) return false
              // Clicking on KeyUp fires once per press, even if KeyDown repeats while the key is
              // held.
              if (event.type == KeyEventType.KeyUp) {
                  onClick()
              }
              // Any other event type for a confirm key falls through unconsumed.
              return event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp
    }
}
