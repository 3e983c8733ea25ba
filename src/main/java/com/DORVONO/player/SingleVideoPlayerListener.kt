/*
 * Mirrors ExoPlayer callbacks into Compose state holders passed in by the caller, so the player UI
 * can recompose from them. Errors, the ready state and the ended state clear the preparing and
 * seeking flags. Reaching the end of a non-live item also clears its saved resume position in the
 * background.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SingleVideoPlayerListener(
    private val movieKey: String,
    private val error: MutableState<String?>,
    private val moviePreparing: MutableState<Boolean>,
    private val movieSeeking: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val tracksVersion: MutableIntState,
    private val playerIsPlaying: MutableState<Boolean>,
    private val playerWantsToPlay: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val isLive: Boolean,
    private val resumeKey: String,
    private val playbackScope: CoroutineScope,
    private val moviePlayerState: MutableIntState,
    private val movieHasReady: MutableState<Boolean>,
    private val context: Context,
) : Player.Listener {
    /**
     * Clears the busy flags and shows the controls so the error message is visible.
     */
    override fun onPlayerError(playbackException: PlaybackException) {
        error.value = "Playback error: ${playbackException.errorCodeName}"
        moviePreparing.value = false
        movieSeeking.value = false
        showControls.value = true
    }

    /**
     * The counter carries no track data; bumping it only signals that the track set changed.
     */
    override fun onTracksChanged(tracks: Tracks) {
        tracksVersion.intValue++
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerIsPlaying.value = isPlaying
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playerWantsToPlay.value = playWhenReady
    }

    /**
     * The raw state is always stored first; READY also records that playback has been ready at
     * least once.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        moviePlayerState.intValue = playbackState
        if (playbackState == Player.STATE_READY) {
            moviePreparing.value = false
            movieHasReady.value = true
            movieSeeking.value = false
        }
        if (playbackState == Player.STATE_ENDED) {
            moviePreparing.value = false
            movieSeeking.value = false
        }
        // Launched on the given scope because the preference write suspends; it is skipped for
        // live streams or a blank key.
        if (playbackState == Player.STATE_ENDED && !isLive && resumeKey.isNotBlank()) {
            playbackScope.launch {
                AppPreferences.clearPlaybackResumePosition(context, resumeKey)
            }
        }
    }
}
