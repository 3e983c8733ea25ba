/*
 * When a row gains focus and no row is being moved, that row's channel key becomes the selected
 * key, so focus changes during a move leave the selection alone.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class GuideReorderFocus(
    private val item: TvChannel,
    private val movingKey: MutableState<String?>,
    private val selectedKey: MutableState<String?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused && movingKey.value == null) {
            selectedKey.value = item.key
        }
    }
}
