/*
 * Tracks preview buffering to raise two delayed flags: one after 4 seconds and a longer one after
 * 24 seconds of continuous buffering. Every handled state change bumps a shared generation counter
 * and clears both flags. Each buffering episode launches a coroutine in the preview scope that
 * sets a flag only if the generation, the playback key and the player's buffering state are all
 * unchanged, so timers from earlier episodes or other channels do nothing.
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

internal class PreviewPlaybackListener(
    private val previewScope: CoroutineScope,
    private val previewBufferGeneration: MutableIntState,
    private val previewBuffering: MutableState<Boolean>,
    private val previewBufferingLong: MutableState<Boolean>,
    private val currentPlaybackKey: State<String?>,
    private val player: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY, Player.STATE_ENDED, Player.STATE_IDLE -> {
                // Bumping the generation invalidates any pending buffering timer before the flags
                // are cleared.
                previewBufferGeneration.intValue = previewBufferGeneration.intValue + 1
                previewBuffering.value = false
                previewBufferingLong.value = false
            }
            Player.STATE_BUFFERING -> {
                // The timer keeps this generation, and a later state change raises the counter so
                // the timer's checks fail.
                val generation = previewBufferGeneration.intValue + 1
                previewBufferGeneration.intValue = generation
                previewBuffering.value = false
                previewBufferingLong.value = false
                // Captured so that a switch to another playback key during the wait stops the
                // flags from being set.
                val bufferingKey = currentPlaybackKey.value
                previewScope.launch {
                    delay(4_000)
                    if (
                        previewBufferGeneration.intValue == generation &&
                        currentPlaybackKey.value == bufferingKey &&
                        player.playbackState == Player.STATE_BUFFERING
                    ) {
                        previewBuffering.value = true
                    }
                    // Counted from the 4-second check, so the long flag needs 24 seconds of
                    // buffering in total; the wait runs even if the first check failed, and the
                    // same three conditions are checked again.
                    delay(20_000)
                    if (
                        previewBufferGeneration.intValue == generation &&
                        currentPlaybackKey.value == bufferingKey &&
                        player.playbackState == Player.STATE_BUFFERING
                    ) {
                        previewBufferingLong.value = true
                    }
                }
            }
        }
    }
}
