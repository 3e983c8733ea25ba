/*
 * Adapts a Compose key callback for the fast-forward button. Each KeyEvent is unwrapped to its
 * Android native event and handed to singleHandleHeldSeek, together with the shared hold, seeking,
 * position and interaction state, a step of 30 seconds and isRewind set to false.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

/** Passes key events of the fast-forward button to the held-seek handler. */
internal class HeldFastForwardKeyListener(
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
     * The class itself is the (KeyEvent) -> Boolean function, so the handler's Boolean goes back
     * unchanged to whoever invokes this listener.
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
        30_000L,
        isRewind = false
    )
}
