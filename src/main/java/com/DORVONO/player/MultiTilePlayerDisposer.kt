/*
 * Stops and frees one tile's ExoPlayer when its Compose effect ends, in the order pause, stop,
 * clear media, release; a null player is skipped.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class MultiTilePlayerDisposer(
    private val player: ExoPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        player?.playWhenReady = false
        player?.stop()
        player?.clearMediaItems()
        player?.release()
    }
}
