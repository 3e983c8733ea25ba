/*
 * Removes the player's MovieDiagnostics analytics listener when the owning Compose effect is
 * disposed.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class SingleAnalyticsDisposable(
    private val movieDiagnostics: MovieDiagnostics?,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // A null diagnostics object makes dispose a no-op.
        movieDiagnostics?.let { exoPlayer.removeAnalyticsListener(it) }
    }
}
