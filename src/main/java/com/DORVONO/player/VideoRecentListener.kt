/*
 * A player listener that re-checks, on every change of playing state, whether the channel should
 * be recorded as recent. It calls videoRecordIfPlaying with a shared recorded flag and the latest
 * onRecent callback.
 */
package com.DORVONO.player

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class VideoRecentListener(
    private val recorded: Ref.BooleanRef,
    private val player: ExoPlayer,
    private val channel: TvChannel,
    private val latestOnRecent: State<(TvChannel) -> Unit>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The isPlaying argument is not passed on; only the player and the shared state are.
        videoRecordIfPlaying(recorded, player, channel, latestOnRecent)
    }
}
