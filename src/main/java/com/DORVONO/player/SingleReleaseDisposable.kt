/*
 * Tears down single-video playback when its Compose effect is disposed. Picture-in-picture is
 * configured off, the player listener is detached and the media session is released. The player
 * itself is released last, inside a ViewingDiagnostics change tagged single-release, with a caller
 * marked single-dispose.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

internal class SingleReleaseDisposable(
    private val activity: MainActivity?,
    private val exoPlayer: ExoPlayer,
    private val listener: SingleVideoPlayerListener,
    private val mediaSession: MediaSession,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        activity?.configurePip(false, "DORVONO", false)
        exoPlayer.removeListener(listener)
        mediaSession.release()
        // The release runs only after the listener is removed, so that listener receives no events
        // from the teardown.
        ViewingDiagnostics.change(exoPlayer, "single-release", ViewingDiagnostics.caller(exoPlayer, "single-dispose", context = context)) {
            singleReleaseSinglePlayer(exoPlayer)
        }
    }
}
