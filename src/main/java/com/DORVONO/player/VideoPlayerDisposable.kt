/*
 * Tears down a video player screen's effect state in one dispose call: it marks the screen no
 * longer alive, cancels live recovery, the sampler and any pending long-press or buffering UI
 * jobs, detaches the lifecycle observer and player listener, and clears the manual recovery
 * action.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class VideoPlayerDisposable(
    private val alive: Ref.BooleanRef,
    private val sampler: Job,
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val recoveryJob: Ref.ObjectRef<Job?>,
    private val recovering: Ref.BooleanRef,
    private val recoveryPolicy: LiveRecoveryPolicy,
    private val expectedKey: String,
    private val okLongPressJobState: MutableState<Job?>,
    private val bufferingUiJobState: MutableState<Job?>,
    private val manualRecoveryActionState: MutableState<(() -> Unit)?>
) : DisposableEffectResult {
    override fun dispose(): Unit {
        // This is set first so any code that shares this flag sees the screen as gone while the
        // cancellations below run.
        alive.element = false
        cancelRecovery(recoveryJob, recovering, recoveryPolicy, expectedKey, "screen-disposed")
        sampler.cancel()
        lifecycle?.removeObserver(observer)
        okLongPressJobState.value?.cancel()
        bufferingUiJobState.value?.cancel()
        // Nulled so the UI holds no action that refers to a disposed screen.
        manualRecoveryActionState.value = null
        player.removeListener(listener)
    }

}
