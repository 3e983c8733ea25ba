/*
 * Releases the shared live player when called; a released ExoPlayer cannot be reused.
 */
package com.DORVONO.player

import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseAction(
    private val sharedLivePlayer: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        sharedLivePlayer.release()
    }
}
