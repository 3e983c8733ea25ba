/*
 * Clears the activity's single-playback back action when the Compose effect is disposed, and does
 * nothing when there is no activity.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult

class SingleBackActionDisposable(private val activity: MainActivity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.setSinglePlaybackBackAction(null)
    }
}
