/*
 * Records which search result channel last gained focus, by writing it into shared state.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SearchChannelFocusListener(
    private val channel: TvChannel,
    private val focused: MutableState<TvChannel?>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Losing focus leaves the value as is, so the last focused channel stays set.
        if (it.isFocused) focused.value = channel
    }
}
