/*
 * Tears down the live preview player when its DisposableEffect leaves composition: the listener is
 * detached first, then the ExoPlayer is released.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Disposer for live preview [DisposableEffect] lifecycle teardown. */
internal class LivePreviewPlayerDisposer(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
