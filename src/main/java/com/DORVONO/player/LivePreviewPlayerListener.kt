/*
 * Drives two preview buffering flags from ExoPlayer playback state: buffering must last 700 ms
 * before previewBuffering turns on, and 10 s in total before previewBufferingLong does. Every
 * state change bumps a shared generation counter, so a delayed check launched in previewScope acts
 * only if no later change happened, the player still buffers and the channel key is unchanged.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Live-TV preview [Player.Listener] for [DisposableEffect]. */
internal class LivePreviewPlayerListener(
    private val previewScope: CoroutineScope,
    private val previewBufferGeneration: MutableIntState,
    private val previewBuffering: MutableState<Boolean>,
    private val previewBufferingLong: MutableState<Boolean>,
    private val currentChannelKey: State<String>,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Both flags are cleared at once so a new buffering spell starts hidden; the
                // captured generation identifies this spell for the launched checks.
                val generation = ++previewBufferGeneration.intValue
                previewBuffering.value = false
                previewBufferingLong.value = false
                val expectedKey = currentChannelKey.value
                previewScope.launch {
                    delay(700)
                    if (
                        previewBufferGeneration.intValue == generation &&
                        player.playbackState == Player.STATE_BUFFERING &&
                        currentChannelKey.value == expectedKey
                    ) {
                        previewBuffering.value = true
                    }
                    // Counted from the 700 ms check, so the long flag is set 10 s after buffering
                    // began.
                    delay(9_300)
                    if (
                        previewBufferGeneration.intValue == generation &&
                        player.playbackState == Player.STATE_BUFFERING &&
                        currentChannelKey.value == expectedKey
                    ) {
                        previewBuffering.value = true
                        previewBufferingLong.value = true
                    }
                }
            }
            Player.STATE_IDLE, Player.STATE_READY, Player.STATE_ENDED -> {
                // Bumping the generation here voids any pending buffering check.
                ++previewBufferGeneration.intValue
                previewBuffering.value = false
                previewBufferingLong.value = false
            }
        }
    }
}
