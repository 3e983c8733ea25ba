/*
 * Removes the preview listener from the player when the surrounding disposable effect leaves
 * composition.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewListenerDispose(
    private val player: ExoPlayer,
    private val listener: PreviewPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
