package com.DORVONO.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Viewing counts as active only while playback is requested and a media item is loaded.
class ViewingStateListener(
    private val sharedLivePlayer: ExoPlayer,
    private val viewingActive: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // Both must hold, so play requested with an empty playlist stays inactive.
        viewingActive.value = playWhenReady && sharedLivePlayer.mediaItemCount > 0
    }

    override fun onMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int,
    ) {
        // A null item marks viewing inactive even while play stays requested.
        viewingActive.value = sharedLivePlayer.playWhenReady && mediaItem != null
    }
}
