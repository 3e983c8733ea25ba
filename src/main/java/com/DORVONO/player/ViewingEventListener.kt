/*
 * Forwards each native player callback to ViewingDiagnostics.event with a native-* reason. Where a
 * callback has one, it passes its reason, suppression reason or error code as nativeReason.
 */
package com.DORVONO.player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

private class ViewingEventListener(private val player: Player) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int): Unit { ViewingDiagnostics.event(player, "native-intent", nativeReason = reason) }
    override fun onVolumeChanged(volume: Float): Unit { ViewingDiagnostics.event(player, "native-volume") }
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int): Unit { ViewingDiagnostics.event(player, "native-suppression", nativeReason = playbackSuppressionReason) }
    override fun onPlaybackStateChanged(playbackState: Int): Unit { ViewingDiagnostics.event(player, "native-state") }
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int): Unit {
        // Advances the session before logging so the item event carries the new session; for a
        // player not in the map the safe call makes this a no-op.
        ViewingDiagnostics.players[player]?.session = (ViewingDiagnostics.players[player]?.session ?: 0L) + 1L
        ViewingDiagnostics.event(player, "native-item", nativeReason = reason)
    }
    override fun onPlayerError(error: PlaybackException): Unit { ViewingDiagnostics.event(player, "native-error", nativeReason = error.errorCode) }
}
