package com.DORVONO.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

internal class MultiviewEndedPaneState(paneCount: Int) {
    /**
     * Only exactly four panes can be marked ended.
     */
    private val enabled = paneCount == 4

    var ended by mutableStateOf(false)
        private set

    fun onPlaybackStateChanged(playbackState: Int, active: Boolean) {
        // Each state change recomputes the flag, so becoming inactive or leaving STATE_ENDED
        // clears it.
        ended = enabled && active && playbackState == Player.STATE_ENDED
    }

    // Retries only while the pane is marked ended and the player still reports
    // the ended state.
    fun retry(active: Boolean, playbackState: Int, onRetry: () -> Unit) {
        if (ended && active && playbackState == Player.STATE_ENDED) {
            ended = false
            onRetry()
        }
    }
}
