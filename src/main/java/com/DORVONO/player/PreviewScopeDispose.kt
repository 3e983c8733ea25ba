/*
 * When the preview scope is disposed, logs a diagnostic event for the player and trace caller,
 * then calls cancel on the preview start guard.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewScopeDispose(
    private val player: ExoPlayer,
    private val traceCaller: PlaybackTraceCaller,
    private val previewStartGuard: PlaybackStartGuard
) : DisposableEffectResult {
    override fun dispose() {
        ViewingDiagnostics.event(player, "preview-scope-dispose", traceCaller)
        previewStartGuard.cancel()
    }
}
