/*
 * Routes ExoPlayer events for one channel key into the recovery, buffering-feedback and error
 * state it shares with the player screen. For live streams, errors and the ENDED state go to
 * recoverLivePlayback. Catch-up errors instead get at most two videoCatchupRetry attempts before a
 * final message. READY clears the buffering feedback, error text and terminal flag. IDLE without
 * an error, dropped play intent and a switch to another item each call cancelRecovery. Track
 * changes bump a version counter.
 */
package com.DORVONO.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Every mutable argument is a Ref or a Compose state holder. Writes made here are therefore seen
 * by the coroutines and UI that hold the same objects.
 */
internal class LiveStreamListener(
    private val expectedKey: String,
    private val isCatchupOverride: Boolean,
    private val recoveryJob: Ref.ObjectRef<Job?>,
    private val keyScope: CoroutineScope,
    private val terminal: Ref.BooleanRef,
    private val recoveryPolicy: LiveRecoveryPolicy,
    private val player: ExoPlayer,
    private val alive: Ref.BooleanRef,
    private val lifecycle: Lifecycle,
    private val bufferingUiJob: MutableState<Job?>,
    private val showBuffering: MutableState<Boolean>,
    private val bufferingLongWait: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val recovering: Ref.BooleanRef,
    private val traceCaller: PlaybackTraceCaller,
    private val retryToken: MutableIntState,
    private val catchupRetryAttempts: MutableIntState,
    private val showInfo: MutableState<Boolean>,
    private val channels: List<TvChannel>,
    private val currentIndex: MutableIntState,
    private val tracksVersion: MutableIntState,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.i("DORVONO_TEST", "LIVE_PLAYER_ERROR key=$expectedKey code=${error.errorCodeName}")
        // Live streams use the shared recovery policy, while catch-up uses its own counter in
        // catchupRetryAttempts.
        if (!isCatchupOverride) {
            recoverLivePlayback(recoveryJob, terminal, recoveryPolicy, expectedKey, keyScope, isCatchupOverride, player, alive, lifecycle, bufferingUiJob, showBuffering, bufferingLongWait, playbackError, recovering, traceCaller, retryToken, "error:${error.errorCodeName}")
        } else {
            clearBufferingFeedback(bufferingUiJob, showBuffering, bufferingLongWait)
            // The counter goes 0 to 1 to 2, allowing two retries. A third error with the counter
            // at 2 shows the final message, and only READY resets it to 0.
            if (catchupRetryAttempts.intValue < 2) {
                catchupRetryAttempts.intValue += 1
                playbackError.value = "Reconnecting?"
                showInfo.value = true
                // The retry job is stored in the same recoveryJob slot that is passed to
                // cancelRecovery and recoverLivePlayback.
                recoveryJob.element = keyScope.launch { videoCatchupRetry(player, catchupRetryAttempts, alive, expectedKey, lifecycle, retryToken) }
            } else {
                playbackError.value = "Unable to play this channel. ${error.errorCodeName}"
                showInfo.value = true
            }
        }
    }
    override fun onPlaybackStateChanged(state: Int) {
        Log.i("DORVONO_TEST", "LIVE_PLAYER_STATE key=$expectedKey state=$state wants=${player.playWhenReady} loading=${player.isLoading} position=${player.currentPosition}")
        when (state) {
            Player.STATE_BUFFERING -> armBufferingFeedback(channels, keyScope, bufferingUiJob, showBuffering, bufferingLongWait, currentIndex, player)
            Player.STATE_READY -> {
                clearBufferingFeedback(bufferingUiJob, showBuffering, bufferingLongWait)
                // A successful start clears the terminal flag and error text, so a later failure
                // is handled from a fresh state.
                if (isCatchupOverride) catchupRetryAttempts.intValue = 0
                terminal.element = false
                playbackError.value = null
            }
            Player.STATE_ENDED -> {
                clearBufferingFeedback(bufferingUiJob, showBuffering, bufferingLongWait)
                // Unlike errors, ENDED goes to recoverLivePlayback even for catch-up streams.
                recoverLivePlayback(recoveryJob, terminal, recoveryPolicy, expectedKey, keyScope, isCatchupOverride, player, alive, lifecycle, bufferingUiJob, showBuffering, bufferingLongWait, playbackError, recovering, traceCaller, retryToken, "ended")
            }
            Player.STATE_IDLE -> {
                clearBufferingFeedback(bufferingUiJob, showBuffering, bufferingLongWait)
                // IDLE is handled only when no recovery is under way and the player holds no
                // error, which is a plain stop. An IDLE caused by an error is left to
                // onPlayerError.
                if (!recovering.element && player.playerError == null) cancelRecovery(recoveryJob, recovering, recoveryPolicy, expectedKey, "idle-stop")
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        Log.i(
            "DORVONO_TEST",
            "LIVE_PLAY_INTENT key=$expectedKey wants=$playWhenReady reason=$reason",
        )
        // Once playback is no longer wanted, any recovery for this key is cancelled rather than
        // left running.
        if (!playWhenReady) {
            cancelRecovery(
                recoveryJob,
                recovering,
                recoveryPolicy,
                expectedKey,
                "play-intent-off",
            )
        }
    }

    override fun onMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int,
    ) {
        // The player moved on to another item; stop recovering this one.
        if (mediaItem?.mediaId != expectedKey) {
            // A null item also differs from expectedKey, so clearing the player's items cancels
            // recovery too.
            cancelRecovery(
                recoveryJob,
                recovering,
                recoveryPolicy,
                expectedKey,
                "item-changed",
            )
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // The counter changes on every callback, so readers of tracksVersion recompute even when
        // the new tracks equal the old ones.
        tracksVersion.intValue++
    }
}
