/*
 * A Compose dispose hook that removes the live stream listener from its player, so no further
 * events reach it.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: LiveStreamListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
