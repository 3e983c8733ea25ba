/*
 * Delayed check that sets the preview buffering flags only while the same buffering attempt is
 * still current. It captures a generation number and the expected playback key. If the caller
 * bumps previewBufferGeneration or the playback key changes, both checks do nothing, so an old
 * coroutine cannot flag a newer preview. This block only sets flags and never clears them.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class GuidePreviewHeaderBufferingDelay(
    private val generation: Int,
    private val player: ExoPlayer,
    private val expectedKey: String,
    private val previewBufferGeneration: MutableIntState,
    private val currentPlaybackKey: State<String>,
    private val previewBuffering: MutableState<Boolean>,
    private val previewBufferingLong: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the player is still buffering after 700 ms, the short buffering flag is shown.
        delay(700L)
        if (previewBufferGeneration.intValue == generation && player.playbackState == Player.STATE_BUFFERING && currentPlaybackKey.value == expectedKey) previewBuffering.value = true
        // This second wait ends 10 s after the start (700 + 9,300 ms). If buffering still holds
        // then, the long flag is set, and the short flag is set again as well.
        delay(9_300L)
        if (previewBufferGeneration.intValue == generation && player.playbackState == Player.STATE_BUFFERING && currentPlaybackKey.value == expectedKey) {
            previewBuffering.value = true
            previewBufferingLong.value = true
        }
    }
}
