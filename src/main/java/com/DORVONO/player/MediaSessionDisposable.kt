/*
 * A Compose dispose hook that turns off picture-in-picture on the activity, if there is one, and
 * then releases the media session.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaSession

internal class MediaSessionDisposable(
    private val activity: MainActivity?,
    private val mediaSession: MediaSession,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.configurePip(false, "DORVONO", false)
        mediaSession.release()
    }
}
