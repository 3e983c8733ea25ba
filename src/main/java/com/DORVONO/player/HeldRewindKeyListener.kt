/*
 * Adapts a Compose key callback for the rewind button. Each KeyEvent is unwrapped to its Android
 * native event and handed to singleHandleHeldSeek, together with the same shared hold, seeking,
 * position and interaction state as the fast-forward listener, and isRewind set to true.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

/** Passes key events of the rewind button to the held-seek handler. */
internal class HeldRewindKeyListener(
    private val rewindHoldActive: MutableState<Boolean>,
    private val fastForwardHoldActive: MutableState<Boolean>,
    private val isLive: Boolean,
    private val exoPlayer: ExoPlayer,
    private val movieKey: String?,
    private val movieSeeking: MutableState<Boolean>,
    private val playbackPositionMs: MutableState<Long>,
    private val controlsInteraction: MutableIntState
) : (KeyEvent) -> Boolean {
    /**
     * The step is negative and shorter than fast-forward's: 10 seconds back against 30 seconds
     * forward.
     */
    override fun invoke(event: KeyEvent): Boolean = singleHandleHeldSeek(
        rewindHoldActive,
        fastForwardHoldActive,
        isLive,
        exoPlayer,
        movieKey,
        movieSeeking,
        playbackPositionMs,
        controlsInteraction,
        event.nativeKeyEvent,
        -10_000L,
        isRewind = true
    )
}
