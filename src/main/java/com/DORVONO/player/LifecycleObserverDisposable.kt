/*
 * Ties the playback coordinator to activity lifecycle events: pause and stop may send players to
 * the background, and resume always brings them back to the foreground. Each decision uses the
 * picture-in-picture state read at the moment of the event. The returned disposable removes the
 * observer again.
 */
package com.DORVONO.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(private val activity: MainActivity?, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() { activity?.lifecycle?.removeObserver(observer) } }

/**
 * The root's lifecycle observer: pauses the coordinator's players as BackgroundAudioPolicy says,
 * and stops every time-shift session once viewing stops in the background.
 */
@Composable
internal fun BackgroundPlaybackEffect(
    activity: MainActivity?,
    coordinator: BackgroundPlaybackCoordinator,
    isTelevision: Boolean,
    autoPipEnabled: Boolean,
    videoActive: Boolean,
) {
    // Wrapped so the long-lived observer reads the latest flags without being re-registered, since
    // only activity and coordinator restart the effect.
    val autoPip = rememberUpdatedState(autoPipEnabled)
    val video = rememberUpdatedState(videoActive)
    // isTelevision is captured when the observer is created, so a later change to it does not
    // reach the observer.
    DisposableEffect(activity, coordinator) {
        val observer = LifecycleEventObserver { _, event ->
            val inPip = activity?.isInPictureInPictureMode == true
            when (event) {
                // PiP is only ever entered automatically (enterDorvonoPip has no caller).
                Lifecycle.Event.ON_PAUSE -> if (BackgroundAudioPolicy.shouldPauseOnPause(inPip, false, isTelevision, autoPip.value, video.value)) coordinator.background()
                Lifecycle.Event.ON_STOP -> {
                    if (BackgroundAudioPolicy.shouldPauseOnStop(inPip)) coordinator.background()
                    // Players are backgrounded first, then time-shift sessions are stopped when
                    // viewing should end.
                    if (stopViewingOnBackground(inPip)) LocalTimeShiftSession.stopAllOnBackground()
                }
                Lifecycle.Event.ON_RESUME -> coordinator.foreground()
                else -> Unit
            }
        }
        // With a null activity, no observer is attached and dispose does nothing.
        activity?.lifecycle?.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }
}
