package com.DORVONO.player

import androidx.compose.ui.focus.FocusState

// MultiViewSetupScreen: request the EPG when a channel gains focus and has no programs yet
internal class MultiViewChannelFocus(
    private val programsFor: (TvChannel) -> List<EpgProgram>,
    private val channel: TvChannel,
    private val requestEpg: (TvChannel) -> Unit
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // A channel whose programs stay empty requests the EPG again on every focus gain.
        if (state.isFocused && programsFor.invoke(channel).isEmpty()) {
            requestEpg.invoke(channel)
        }
    }
}
