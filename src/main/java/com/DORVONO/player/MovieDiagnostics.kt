/*
 * Logs ExoPlayer analytics callbacks as one-line key=value events under a fixed tag, each carrying
 * the stream key given at construction. Decoder setup, input format changes, audio underruns,
 * dropped frames, processing offsets, the first rendered frame and load errors each emit one
 * MOVIE_EVENT line. Free-text values are sanitized first. The caller must invoke progress itself;
 * it snapshots player state, decoder counters and transfer and request figures looked up by the
 * same key.
 */
package com.DORVONO.player

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

class MovieDiagnostics(private val key: String) : AnalyticsListener {
    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore and keeps at most 80 characters, so a value cannot split the space-separated
     * layout. A null becomes an empty string, and "c2.android aac" becomes "c2.android_aac".
     */
    private fun safe(value: String?): String =
        value.orEmpty().replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)

    /**
     * Every callback funnels through here, so all event lines share the tag, prefix and key.
     */
    private fun event(message: String) {
        Log.i("DORVONO_TEST", "MOVIE_EVENT key=$key $message")
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        event("kind=audio-decoder name=${safe(decoderName)} initMs=$initializationDurationMs")
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        event("kind=video-decoder name=${safe(decoderName)} initMs=$initializationDurationMs")
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Unset numeric Format fields print as Format.NO_VALUE, and a null mime type prints empty.
        event(
            "kind=audio-format mime=${safe(format.sampleMimeType)} rate=${format.sampleRate} " +
                "channels=${format.channelCount}"
        )
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        event(
            "kind=video-format mime=${safe(format.sampleMimeType)} width=${format.width} " +
                "height=${format.height} fps=${format.frameRate}"
        )
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        event("kind=audio-underrun bufferMs=$bufferSizeMs sinceFeedMs=$elapsedSinceLastFeedMs")
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        event("kind=dropped-video frames=$droppedFrames elapsedMs=$elapsedMs")
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int
    ) {
        event("kind=video-processing totalUs=$totalProcessingOffsetUs frames=$frameCount")
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long
    ) {
        event("kind=first-frame uptime=$renderTimeMs")
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        // Only the simple class names of the error and its cause are logged, never their messages.
        event(
            "kind=load-error type=${safe(error.javaClass.simpleName)} " +
                "cause=${safe(error.cause?.javaClass?.simpleName)} canceled=$wasCanceled " +
                "durationMs=${loadEventInfo.loadDurationMs} bytes=${loadEventInfo.bytesLoaded}"
        )
    }

    fun progress(player: ExoPlayer) {
        val now = SystemClock.elapsedRealtime()
        // ensureUpdated syncs each set of counters with its renderer before it is read. When no
        // decoder of that kind exists, the counters are null and -1 is logged in their place.
        val video = player.videoDecoderCounters?.also { it.ensureUpdated() }
        val audio = player.audioDecoderCounters?.also { it.ensureUpdated() }
        // lastReadMs is the age of the last recorded read: a read at 50000 with now at 50750 gives
        // 750. A timestamp of zero or below means no read and logs -1.
        Log.i(
            "DORVONO_TEST",
            "MOVIE_PROGRESS key=$key state=${player.playbackState} playing=${player.isPlaying} " +
                "wants=${player.playWhenReady} volume=${player.volume} pos=${player.currentPosition} " +
                "buffer=${player.totalBufferedDuration} " +
                "loading=${player.isLoading} video=${video?.renderedOutputBufferCount ?: -1} " +
                "dropped=${video?.droppedBufferCount ?: -1} " +
                "audio=${audio?.renderedOutputBufferCount ?: -1} " +
                "bytes=${LiveTransferStats.bytes(key)} " +
                "lastReadMs=${LiveTransferStats.last(key).takeIf { it > 0L }?.let { now - it } ?: -1L} " +
                "requests=${LiveRequestTracker.count(key)}"
        )
    }
}
