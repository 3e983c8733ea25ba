/*
 * A Compose dispose hook that cancels the playback start guard when the effect leaves composition.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult

internal class SourceStartGuardDisposable(
    private val sourceStartGuard: PlaybackStartGuard,
) : DisposableEffectResult {
    override fun dispose() {
        sourceStartGuard.cancel()
    }
}
