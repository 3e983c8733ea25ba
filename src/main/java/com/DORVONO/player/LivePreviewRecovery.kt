/*
 * Watches an ExoPlayer preview of one live channel, restarts it when it errors, ends or stops
 * making progress, and returns a status message for the screen, or null when there is nothing to
 * show. A gate tied to the channel key decides whether recovery may run, a policy picks between
 * retry and giving up, and a progress watch turns one-second samples into statuses. Player
 * callbacks, lifecycle events and the sampler all feed into scheduleRecovery and stopPending.
 * These share the recoveryJob, terminal and restartingSource flags held inside the
 * DisposableEffect, and onDispose undoes all of it.
 */
package com.DORVONO.player

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
internal fun LivePreviewRecovery(
    player: ExoPlayer,
    channel: TvChannel?,
    onReopen: () -> Unit
): String? {
    // With no channel this returns null at once, and no state, listener or sampler is set up.
    val expectedKey = channel?.key ?: return null
    val context = LocalContext.current
    // If the context is not a MainActivity, lifecycle is null, so foreground() is always false and
    // no lifecycle observer is registered.
    val activity = context as? MainActivity
    val lifecycle = activity?.lifecycle
    val scope = rememberCoroutineScope()
    val currentReopen by rememberUpdatedState(onReopen)
    // The gate is rebuilt whenever the player, channel key or lifecycle changes. Policy, progress
    // watch and notice are keyed on the gate and the effect below is too, so a new channel starts
    // with fresh attempts, a cleared notice and new listeners.
    val gate = remember(player, expectedKey, lifecycle) {
        PreviewRecoveryGate(expectedKey)
    }
    val policy = remember(gate) { LiveRecoveryPolicy() }
    val progressWatch = remember(gate) { PreviewProgressWatch() }
    val notice = remember(gate) { mutableStateOf<String?>(null) }

    DisposableEffect(gate) {
        var recoveryJob: Job? = null
        // Once set, terminal blocks all further scheduling until the gate changes, because
        // stopPending never clears it; the user must select the channel again.
        var terminal = false
        // Set around this code's own player.stop() calls, so the resulting STATE_IDLE is not taken
        // for an outside stop. Without it, stopPending("idle-stop") could cancel the very
        // recoveryJob that is doing the restart.
        var restartingSource = false
        var previousProgressStatus = PreviewProgressStatus.INACTIVE

        fun foreground(): Boolean =
            lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

        fun recoveryEligible(): Boolean =
            gate.mayRecover(player.currentMediaItem?.mediaId, foreground(), player.playWhenReady)

        // Cancels any pending retry and clears progress tracking, but leaves terminal and the
        // notice as they are.
        fun stopPending(reason: String) {
            recoveryJob?.cancel()
            recoveryJob = null
            restartingSource = false
            policy.resetProgress()
            progressWatch.reset()
            previousProgressStatus = PreviewProgressStatus.INACTIVE
            Log.i("DORVONO_TEST", "LIVE_RECOVERY_CANCEL scope=preview key=$expectedKey reason=$reason")
        }

        // The guards run in this order: eligibility, then at most one live job, then the terminal
        // flag. Any of them makes a duplicate trigger, such as an error followed by ENDED, a
        // no-op.
        fun scheduleRecovery(reason: String) {
            if (!recoveryEligible()) return
            if (recoveryJob?.isActive == true) return
            if (terminal) return
            progressWatch.reset()
            // Passing eligible = true is backed by the recoveryEligible check above, which
            // already needs RESUMED.
            when (val decision = policy.failure(eligible = true)) {
                LiveRecoveryDecision.Ignore -> Unit
                LiveRecoveryDecision.Terminal -> {
                    terminal = true
                    notice.value = "Live stream stopped. Select the channel to Retry."
                    Log.i(
                        "DORVONO_TEST",
                        "LIVE_RECOVERY_TERMINAL scope=preview key=$expectedKey " +
                            "reason=$reason attempts=${policy.attempts}"
                    )
                    // Stops the player without reopening it, marked as self-initiated so the idle
                    // callback does not count as a user stop.
                    restartingSource = true
                    ViewingDiagnostics.change(
                        player,
                        "preview-terminal-stop",
                        ViewingDiagnostics.caller(player, "guide-recovery", expectedKey, activity)
                    ) { player.stop() }
                    restartingSource = false
                }
                is LiveRecoveryDecision.Retry -> {
                    notice.value = "Live stream stopped; reconnecting (${decision.attempt}/2)…"
                    Log.i(
                        "DORVONO_TEST",
                        "LIVE_RECOVERY_SCHEDULE scope=preview key=$expectedKey " +
                            "reason=$reason attempt=${decision.attempt} delayMs=${decision.delayMillis}"
                    )
                    // The job waits the policy delay, checks eligibility again because the screen
                    // or item may have changed meanwhile, stops the player, and then polls every
                    // 50 ms for up to 22 s until the tracker shows no open request for this key.
                    // For example, if the connection closes after 300 ms, the loop runs about six
                    // times before reopening.
                    recoveryJob = scope.launch {
                        delay(decision.delayMillis)
                        if (!recoveryEligible()) return@launch
                        restartingSource = true
                        ViewingDiagnostics.change(
                            player,
                            "preview-recovery-stop",
                            ViewingDiagnostics.caller(player, "guide-recovery", expectedKey, activity)
                        ) { player.stop() }
                        // Give the old stream connection time to close before reopening.
                        val waitDeadline = SystemClock.elapsedRealtime() + 22_000L
                        while (LiveRequestTracker.count(expectedKey) > 0 &&
                            SystemClock.elapsedRealtime() < waitDeadline
                        ) {
                            delay(50L)
                        }
                        // If eligibility was lost during the wait, the job quits without reopening
                        // and without setting terminal.
                        if (!recoveryEligible()) {
                            restartingSource = false
                            return@launch
                        }
                        val active = LiveRequestTracker.count(expectedKey)
                        // A request still open after the deadline ends recovery for good rather
                        // than reopening next to a stale connection.
                        if (active != 0) {
                            terminal = true
                            notice.value = "Stream connection did not close. Select the channel to Retry."
                            restartingSource = false
                            Log.i(
                                "DORVONO_TEST",
                                "LIVE_RECOVERY_TERMINAL scope=preview key=$expectedKey " +
                                    "reason=close-timeout"
                            )
                            return@launch
                        }
                        // active is always 0 at this point, because the check above returned for
                        // any other value.
                        Log.i(
                            "DORVONO_TEST",
                            "LIVE_RECOVERY_REOPEN scope=preview key=$expectedKey " +
                                "attempt=${decision.attempt} active=$active"
                        )
                        // currentReopen comes from rememberUpdatedState, so this calls the latest
                        // onReopen even though the effect captured it only once.
                        currentReopen()
                        restartingSource = false
                    }
                }
            }
        }

        val playerListener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.i(
                    "DORVONO_TEST",
                    "LIVE_PLAYER_ERROR scope=preview key=$expectedKey code=${error.errorCodeName}"
                )
                scheduleRecovery("error:${error.errorCodeName}")
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.i(
                    "DORVONO_TEST",
                    "LIVE_PLAYER_STATE scope=preview key=$expectedKey state=$playbackState " +
                        "wants=${player.playWhenReady} loading=${player.isLoading} " +
                        "position=${player.currentPosition}"
                )
                when (playbackState) {
                    // Idle with an error is left to onPlayerError. Idle that is neither an error
                    // nor self-caused counts as an outside stop and cancels pending recovery.
                    Player.STATE_IDLE -> if (!restartingSource && player.playerError == null) {
                        stopPending("idle-stop")
                    }
                    Player.STATE_ENDED -> scheduleRecovery("ended")
                }
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int
            ) {
                // Losing the play intent cancels recovery, and turning it back on does not
                // reschedule anything here.
                if (!playWhenReady) stopPending("play-intent-off")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A transition that keeps the same mediaId leaves recovery running; a null item or
                // any other id cancels it.
                if (mediaItem?.mediaId != expectedKey) stopPending("item-changed")
            }
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // An end reached while not resumed may not have scheduled a retry, so returning to
                // the foreground in STATE_ENDED tries again.
                Lifecycle.Event.ON_RESUME -> if (player.playbackState == Player.STATE_ENDED) {
                    scheduleRecovery("ended-on-resume")
                }

                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> stopPending("background")
                else -> Unit
            }
        }
        player.addListener(playerListener)
        lifecycle?.addObserver(lifecycleObserver)
        // Samples playback progress once a second to detect stalls.
        val progressSampler = scope.launch {
            while (true) {
                delay(1_000L)
                // Samples for items the gate does not own are skipped entirely, so
                // previousProgressStatus is not updated for them either.
                if (!gate.owns(player.currentMediaItem?.mediaId)) continue
                val videoCounters = player.videoDecoderCounters
                val videoFrames = videoCounters?.renderedOutputBufferCount ?: 0
                val audioFrames = player.audioDecoderCounters?.renderedOutputBufferCount ?: 0
                // Despite the name, elapsedRealtime() returns milliseconds, and that is the unit
                // passed as now to both observers.
                val observedNs = SystemClock.elapsedRealtime()
                // Progress is counted in rendered video frames when a video track is selected;
                // otherwise, as on an audio-only channel, rendered audio buffers are counted.
                val progressFrames = if (player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                    videoFrames
                } else {
                    audioFrames
                }
                val progressStatus = progressWatch.observe(
                    now = observedNs,
                    eligible = recoveryEligible() &&
                        !terminal &&
                        !restartingSource &&
                        recoveryJob?.isActive != true &&
                        player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                        (
                            player.playbackState == Player.STATE_READY ||
                                player.playbackState == Player.STATE_BUFFERING
                            ),
                    position = player.currentPosition,
                    renderedFrames = progressFrames
                )
                when (progressStatus) {
                    PreviewProgressStatus.ADVANCING -> notice.value = null
                    PreviewProgressStatus.WAITING -> {
                        notice.value = "Waiting for live stream..."
                        // The feedback log is written only on entering WAITING, not on every
                        // second spent in it.
                        if (previousProgressStatus != PreviewProgressStatus.WAITING) {
                            Log.i(
                                "DORVONO_TEST",
                                "LIVE_PREVIEW_STALL scope=preview key=$expectedKey " +
                                    "phase=feedback position=${player.currentPosition} " +
                                    "frames=$progressFrames"
                            )
                        }
                    }
                    PreviewProgressStatus.STALLED -> {
                        Log.i(
                            "DORVONO_TEST",
                            "LIVE_PREVIEW_STALL scope=preview key=$expectedKey " +
                                "phase=recover position=${player.currentPosition} " +
                                "frames=$progressFrames"
                        )
                        // This goes through the same guards as error recovery, so a stall during
                        // an active job or after terminal does nothing.
                        scheduleRecovery("no-progress")
                    }
                    PreviewProgressStatus.INACTIVE, PreviewProgressStatus.GRACE -> Unit
                }
                previousProgressStatus = progressStatus
                // The policy sees progress only while the player is actually playing in READY. A
                // true result means it reset its attempt count, which is logged with the new
                // value.
                val reset = policy.observe(
                    now = observedNs,
                    advancingAllowed = recoveryEligible() &&
                        player.isPlaying &&
                        player.playbackState == Player.STATE_READY,
                    position = player.currentPosition,
                    renderedFrames = progressFrames
                )
                if (reset) {
                    Log.i(
                        "DORVONO_TEST",
                        "LIVE_RECOVERY_HEALTHY_RESET scope=preview key=$expectedKey " +
                            "attempts=${policy.attempts}"
                    )
                }
                val bytesRead = LiveTransferStats.bytes(expectedKey)
                // Age of the last network read for this key, in milliseconds, found by subtracting
                // its timestamp from now.
                val lastReadAgeMs = SystemClock.elapsedRealtime() - LiveTransferStats.last(expectedKey)
                val droppedFrames = player.videoDecoderCounters?.droppedBufferCount ?: 0

                Log.i(
                    "DORVONO_TEST",
                    "LIVE_PROGRESS scope=preview key=$expectedKey " +
                        "state=${player.playbackState} playing=${player.isPlaying} " +
                        "wants=${player.playWhenReady} loading=${player.isLoading} " +
                        "position=${player.currentPosition} video=$videoFrames " +
                        "audio=$audioFrames attempts=${policy.attempts} " +
                        "bufferMs=${player.totalBufferedDuration} " +
                        "netBytes=$bytesRead lastReadMs=$lastReadAgeMs " +
                        "dropped=$droppedFrames"
                )
            }
        }
        // Attaching to a player that has already ended starts recovery at once instead of waiting
        // for a callback.
        if (player.playbackState == Player.STATE_ENDED) {
            scheduleRecovery("ended-on-attach")
        }

        onDispose {
            // The gate is disposed before the pending job is cancelled, and the sampler, observer
            // and listener are removed after that.
            gate.dispose()
            stopPending("screen-disposed")
            progressSampler.cancel()
            lifecycle?.removeObserver(lifecycleObserver)
            player.removeListener(playerListener)
        }
    }

    // Reading the state here makes the caller recompose whenever the notice changes.
    return notice.value
}
