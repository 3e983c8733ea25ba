/*
 * Writes one log line with the current item's key, the player state, position and volume, and the
 * rendered buffer counts of both decoders, with -1 where a decoder has no counters.
 */
package com.DORVONO.player

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

internal fun logGuidePlayback(player: ExoPlayer, browsedProvider: String) {
    // Nothing is logged without a current item that has a media id.
    val item = player.currentMediaItem ?: return
    val key = item.mediaId ?: return
    val video = player.videoDecoderCounters
    val audio = player.audioDecoderCounters
    // Syncs the counter values before they are read.
    video?.ensureUpdated()
    audio?.ensureUpdated()
    Log.i(
        "DORVONO_TEST",
        "GUIDE_PLAYBACK_PROGRESS key=$key browsedProvider=$browsedProvider " +
            "state=${player.playbackState} wants=${player.playWhenReady} playing=${player.isPlaying} " +
            "position=${player.currentPosition} video=${video?.renderedOutputBufferCount ?: -1} " +
            "audio=${audio?.renderedOutputBufferCount ?: -1} volume=${player.volume}"
    )
}
