/*
 * Polls a live ExoPlayer once a second while the shared alive flag stays set. On each tick where
 * ownsLiveItem holds for expectedKey, it feeds the recovery policy the current time, a health
 * flag, the playback position and a rendered-buffer count. It then logs a progress line. Ticks
 * where ownsLiveItem fails are skipped, but the loop keeps running.
 */
package com.DORVONO.player

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun sampleLiveProgress(
    alive: Ref.BooleanRef,
    player: ExoPlayer,
    recoveryPolicy: LiveRecoveryPolicy,
    expectedKey: String,
    isCatchupOverride: Boolean,
    lifecycle: Lifecycle,
) {
    while (alive.element) {
        // The delay comes before any check, so the first sample lands one second after start. Once
        // alive is cleared, the loop ends within about a second.
        delay(1_000)
        if (!ownsLiveItem(alive, player, expectedKey)) continue
        val video = player.videoDecoderCounters?.renderedOutputBufferCount ?: 0
        val audio = player.audioDecoderCounters?.renderedOutputBufferCount ?: 0
        // The count follows the video decoder when a video track is selected and the audio decoder
        // otherwise. This lets audio-only streams still show progress, and a missing counter
        // object reads as 0.
        val rendered =
            if (player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                video
            } else {
                audio
            }
        // The policy may treat a tick as healthy only if isLiveEligible holds and the player is
        // actively playing in READY. Buffering, paused or idle ticks all count as not eligible.
        val eligibleForHealthyReset =
            isLiveEligible(
                isCatchupOverride,
                player,
                alive,
                expectedKey,
                lifecycle,
            ) &&
                player.isPlaying &&
                player.playbackState == Player.STATE_READY
        if (recoveryPolicy.observe(
                SystemClock.elapsedRealtime(),
                eligibleForHealthyReset,
                player.currentPosition,
                rendered,
            )
        ) {
            Log.i("DORVONO_TEST", "LIVE_RECOVERY_HEALTHY_RESET key=$expectedKey")
        }
        // lastReadMs is the time elapsed since LiveTransferStats last recorded activity for this
        // key.
        Log.i(
            "DORVONO_TEST",
            "LIVE_PROGRESS key=$expectedKey state=${player.playbackState} " +
                "playing=${player.isPlaying} wants=${player.playWhenReady} " +
                "loading=${player.isLoading} " +
                "position=${player.currentPosition} video=$video " +
                "audio=$audio attempts=${recoveryPolicy.attempts} " +
                "bufferMs=${player.totalBufferedDuration} " +
                "netBytes=${LiveTransferStats.bytes(
                    expectedKey,
                )} lastReadMs=${SystemClock.elapsedRealtime() - LiveTransferStats.last(expectedKey)} " +
                "dropped=${player.videoDecoderCounters?.droppedBufferCount ?: 0}",
        )
    }
}
