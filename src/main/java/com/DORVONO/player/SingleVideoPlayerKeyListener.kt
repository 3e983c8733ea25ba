/*
 * Handles remote and keyboard keys for the single-video player and reports whether each key was
 * used. A key-down can toggle captions, cycle the fill mode, seek, play or pause, or retry. Back
 * keys, key-up events and any key pressed while the subtitle picker is open are left unhandled.
 * Every handled action also shows the controls, and any key-down while the controls are visible
 * bumps the interaction counter. D-pad left, right and centre act only while the controls are
 * hidden and otherwise return false.
 */
package com.DORVONO.player

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

internal class SingleVideoPlayerKeyListener(
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val showSubtitlePicker: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val controlsInteraction: MutableIntState,
    private val captionsEnabled: MutableState<Boolean>,
    private val fillMode: MutableState<VideoFillMode>,
    private val error: MutableState<String?>,
    private val retry: MutableIntState,
    private val playerWantsToPlay: MutableState<Boolean>,
    private val isLive: Boolean,
    private val movieKey: String?,
    private val movieSeeking: MutableState<Boolean>,
    private val playbackPositionMs: MutableState<Long>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Back is never consumed here, and this check comes even before the action check, so both
        // key-down and key-up of Back pass on.
        if (native.keyCode == AndroidKeyEvent.KEYCODE_BACK) return false
        // Only key-down acts. A held key arrives as repeated key-downs, numbered by repeatCount.
        if (native.action != AndroidKeyEvent.ACTION_DOWN) return false
        // While the picker is open, the listener returns false before anything else happens,
        // including the interaction bump below.
        if (singleSubtitlePickerShown(showSubtitlePicker)) return false
        // The counter is incremented for any key-down while the controls are visible, even for
        // keys that then fall through and return false.
        if (singleControlsShown(showControls)) {
            setSingleControlsInteraction(controlsInteraction, singleControlsInteraction(controlsInteraction) + 1)
        }
        return when (native.keyCode) {
            AndroidKeyEvent.KEYCODE_CAPTIONS -> {
                singleToggleCc(exoPlayer, captionsEnabled)
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_MENU -> {
                singleCycleFill(fillMode)
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                // With the controls visible, left returns false unconsumed. Otherwise it seeks
                // back 10 seconds, while right seeks forward 30 seconds.
                if (singleControlsShown(showControls)) return false
                singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, -10_000L)
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (singleControlsShown(showControls)) return false
                singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, 30_000L)
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // While an error is set, play/pause asks for a retry by incrementing the retry
                // counter and leaves the player untouched.
                if (singleError(error) != null) {
                    setSingleRetry(retry, singleRetry(retry) + 1)
                } else {
                    ViewingDiagnostics.change(exoPlayer, "single-play-pause", ViewingDiagnostics.caller(exoPlayer, "single-controls", context = context)) {
                        if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                    }
                }
                // playerWantsToPlay is copied from playWhenReady after the toggle, so it matches
                // the player in the retry branch too.
                setSinglePlayerWantsToPlay(playerWantsToPlay, exoPlayer.playWhenReady)
                setSingleControlsShown(showControls, true)
                true
            }
            // A held key seeks on the first repeats and then on every third repeat, with an accelerated step.
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> {
                val repeat = native.repeatCount
                // For repeatCount values 0 to 6, seeks happen on 0, 1, 3 and 6, and 2, 4 and 5 are
                // skipped. The key is still consumed and the controls shown on skipped repeats.
                if (repeat == 0 || repeat == 1 || repeat % 3 == 0) {
                    singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, singleAcceleratedSeekStep(-10_000L, repeat))
                }
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val repeat = native.repeatCount
                // Same repeat pattern as rewind, with a 30-second base step that
                // singleAcceleratedSeekStep scales by the repeat count.
                if (repeat == 0 || repeat == 1 || repeat % 3 == 0) {
                    singleSeekBy(isLive, exoPlayer, movieKey, movieSeeking, playbackPositionMs, singleAcceleratedSeekStep(30_000L, repeat))
                }
                setSingleControlsShown(showControls, true)
                true
            }
            AndroidKeyEvent.KEYCODE_ENTER,
            AndroidKeyEvent.KEYCODE_DPAD_CENTER -> {
                // With the controls visible, Enter and centre pass through unconsumed. Otherwise
                // they retry when an error is set, or just show the controls.
                if (singleControlsShown(showControls)) false else {
                    if (singleError(error) != null) setSingleRetry(retry, singleRetry(retry) + 1)
                    else setSingleControlsShown(showControls, true)
                    true
                }
            }
            else -> false
        }
    }
}
