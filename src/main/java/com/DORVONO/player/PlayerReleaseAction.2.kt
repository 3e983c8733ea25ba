package com.DORVONO.player

import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the player; it must not be used after this call.
 */
private class PlayerReleaseAction(private val exoPlayer: ExoPlayer) : () -> Unit {
    override fun invoke() {
        exoPlayer.release()
    }
}
