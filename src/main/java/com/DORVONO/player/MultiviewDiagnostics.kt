/*
 * Watches one ExoPlayer for a multiview pane as its analytics listener and passes the player's
 * state, decoder, surface and error events to event(). The constructor registers the listener.
 * bindView attaches a PlayerView whose attach state and TextureView availability decide whether
 * the pane counts as bound. Each sample() call reads the decoder counters and position, and
 * returns whether MultiviewProgressWatch reports a stall. A companion map shared by all instances
 * records the active decoders, keyed by player identity, and close() unregisters the listener and
 * clears this player's entries.
 */
package com.DORVONO.player

import android.media.MediaCodec
import android.os.Build
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.ui.PlayerView

internal class MultiviewDiagnostics(
    private val player: ExoPlayer,
    private val pane: Int,
    private val session: String
) : AnalyticsListener {
    /**
     * Hex identity hash of the player; it prefixes this instance's keys in activeDecoders, such as
     * "1a2b/video", so close() can remove them by prefix.
     */
    private val id = Integer.toHexString(System.identityHashCode(player))
    private var view: PlayerView? = null
    private var format: Format? = null
    private var decoder = "unknown"
    /**
     * Starts at the position at construction, so the first sample's deltaMs is measured from then.
     */
    private var lastPosition = player.currentPosition
    /**
     * The -1 sentinel makes the first sample report frameDelta=-1 instead of a difference.
     */
    private var lastFrames = -1
    /**
     * Empty at first, so the first surface() call always reports SURFACE_OBSERVED, because its
     * state string is never empty.
     */
    private var lastSurface = ""
    private val stall = MultiviewProgressWatch()
    /**
     * A single instance, so it can be removed from the previous view in bindView and close.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            event("VIEW_ATTACH", "view=${identity(v)}")
            surface()
        }
        override fun onViewDetachedFromWindow(v: View) {
            event("VIEW_DETACH", "view=${identity(v)}")
            // Detaching the view resets the progress watch, so time spent off-window is not judged
            // as a stall.
            stall.reset()
        }
    }

    init {
        event("OWNER_CREATE", "device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
        player.addAnalyticsListener(this)
    }

    fun bindView(next: PlayerView) {
        // Rebinding the same view does nothing, which keeps the listener from being added twice.
        if (view === next) return
        view?.removeOnAttachStateChangeListener(attachListener)
        view = next
        next.addOnAttachStateChangeListener(attachListener)
        event("SURFACE_BIND", "view=${identity(next)} output=${identity(next.videoSurfaceView)} attached=${next.isAttachedToWindow}")
        surface()
    }

    /**
     * The snapshot string is reported only when it changes. A missing view yields "attached=null
     * available=null texture=none size=nullxnull", and a non-TextureView output casts to null.
     */
    private fun surface(): Boolean {
        val currentView = view
        val texture = currentView?.videoSurfaceView as? TextureView
        val attached = currentView?.isAttachedToWindow
        val available = texture?.isAvailable
        val surface = texture?.surfaceTexture
        val width = texture?.width
        val height = texture?.height
        val state = "attached=$attached available=$available texture=${identity(surface)} size=${width}x$height"
        if (state != lastSurface) {
            event("SURFACE_OBSERVED", state)
            lastSurface = state
        }
        // Bound only when the view is attached and its TextureView surface is available. A
        // SurfaceView output therefore never counts as bound.
        return currentView?.isAttachedToWindow == true && texture?.isAvailable == true
    }

    fun sample(): Boolean {
        val counters = player.videoDecoderCounters
        // ensureUpdated makes the counter values written on the playback thread visible before
        // they are read here.
        counters?.ensureUpdated()
        // -1 stands for "no video decoder counters".
        val frames = counters?.renderedOutputBufferCount ?: -1
        val position = player.currentPosition
        // A negative pane skips the surface check and counts as bound.
        val bound = if (pane >= 0) surface() else true
        // The watch is only asked to judge progress when playback is wanted, ready, has a video
        // format, is bound and is not suppressed.
        val eligible = player.playWhenReady &&
            player.playbackState == Player.STATE_READY &&
            player.videoFormat != null &&
            bound &&
            player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE
        // Example: with lastPosition 10000, position 10500, lastFrames 300 and frames 312, the
        // details show deltaMs=500 and frameDelta=12.
        val stalled = stall.sample(SystemClock.elapsedRealtime(), frames, eligible)
        val details =
            "state=${state(player.playbackState)} " +
            "isPlaying=${player.isPlaying} " +
            "playWhenReady=${player.playWhenReady} " +
            "suppression=${player.playbackSuppressionReason} " +
            "positionMs=$position " +
            "deltaMs=${position - lastPosition} " +
            "bufferedMs=${player.totalBufferedDuration} " +
            "frames=$frames " +
            "frameDelta=${if (lastFrames < 0) -1 else frames - lastFrames} " +
            "dropped=${counters?.droppedBufferCount} " +
            "decoderInit=${counters?.decoderInitCount} " +
            "decoderRelease=${counters?.decoderReleaseCount} " +
            "decoder=$decoder " +
            describe(player.videoFormat) +
            " stalled=$stalled"
        event("PROGRESS", details)
        // Updated after the event, so the next sample's deltas are relative to this one.
        lastPosition = position
        lastFrames = frames
        return stalled
    }

    override fun onPlaybackStateChanged(eventTime: EventTime, state: Int) {
        event("STATE", state(state))
    }

    override fun onIsPlayingChanged(eventTime: EventTime, isPlaying: Boolean) {
        event("IS_PLAYING", "$isPlaying")
    }

    @Suppress("DEPRECATION")
    override fun onVideoInputFormatChanged(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        this.format = format
        // A new input format resets the progress watch.
        stall.reset()
        event("VIDEO_FORMAT", describe(format))
        capabilities()
    }

    override fun onVideoDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Kept for the decoder= field of later PROGRESS samples.
        decoder = decoderName
        // activeDecoders is shared by every instance and written from listener callbacks, so each
        // access locks on it.
        synchronized(activeDecoders) { activeDecoders["$id/video"] = decoderName }
        event(
            "VIDEO_DECODER_INIT",
            "decoder=$decoderName durationMs=$initializationDurationMs active=${snapshot()}"
        )
        capabilities()
    }

    override fun onVideoDecoderReleased(eventTime: EventTime, decoderName: String) {
        synchronized(activeDecoders) { activeDecoders.remove("$id/video") }
        event("VIDEO_DECODER_RELEASE", "decoder=$decoderName active=${snapshot()}")
        // Releasing the video decoder also resets the progress watch.
        stall.reset()
    }

    override fun onAudioDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        synchronized(activeDecoders) { activeDecoders["$id/audio"] = decoderName }
        event("AUDIO_DECODER_INIT", "decoder=$decoderName active=${snapshot()}")
    }

    override fun onAudioDecoderReleased(eventTime: EventTime, decoderName: String) {
        synchronized(activeDecoders) { activeDecoders.remove("$id/audio") }
        event("AUDIO_DECODER_RELEASE", "decoder=$decoderName active=${snapshot()}")
    }

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) {
        // The first rendered frame resets the progress watch.
        stall.reset()
        event("FIRST_FRAME", "output=${identity(output)} timeMs=$renderTimeMs")
    }

    override fun onSurfaceSizeChanged(eventTime: EventTime, width: Int, height: Int) {
        event("SURFACE_SIZE", "${width}x$height")
    }

    override fun onVideoCodecError(eventTime: EventTime, videoCodecError: Exception) {
        event("VIDEO_CODEC_ERROR", describeError(videoCodecError))
    }

    override fun onAudioCodecError(eventTime: EventTime, audioCodecError: Exception) {
        event("AUDIO_CODEC_ERROR", describeError(audioCodecError))
    }

    override fun onPlayerError(eventTime: EventTime, error: PlaybackException) {
        event("PLAYER_ERROR", "code=${error.errorCode} name=${error.errorCodeName} ${describeError(error)}")
    }

    fun close() {
        // The snapshot is taken before this player's entries are removed, so the event shows what
        // was still registered.
        event("OWNER_RELEASED", "pendingObservedDecoders=${snapshot()} (release callbacks may still be queued)")
        player.removeAnalyticsListener(this)
        view?.removeOnAttachStateChangeListener(attachListener)
        view = null
        synchronized(activeDecoders) { activeDecoders.keys.removeAll { it.startsWith("$id/") } }
    }

    private fun capabilities() = Unit

    fun event(name: String, details: String = "") = Unit

    companion object {
        /**
         * Insertion order is kept, so snapshot() lists decoders in the order they were
         * initialized.
         */
        private val activeDecoders = linkedMapOf<String, String>()

        private fun snapshot(): String = synchronized(activeDecoders) { activeDecoders.toString() }
        /**
         * Returns the hex identity hash, or "none" for null.
         */
        private fun identity(value: Any?): String = value?.let { Integer.toHexString(System.identityHashCode(it)) } ?: "none"

        /**
         * States other than the four known ones are shown as their number.
         */
        private fun state(value: Int): String = when (value) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> value.toString()
        }

        private fun describe(format: Format?): String {
            val mime = format?.sampleMimeType
            val codecs = format?.codecs
            val width = format?.width
            val height = format?.height
            val frameRate = format?.frameRate
            return "mime=$mime codecs=$codecs size=${width}x$height fps=$frameRate"
        }

        // Walks the cause chain (at most 12 distinct throwables) and describes codec details.
        fun describeError(error: Throwable): String {
            // The seen set stops cycles and caps the walk at 12 throwables. Fallback exceptions
            // share this set and count toward the cap.
            val seen = LinkedHashSet<Throwable>()
            fun detail(e: Throwable?): String {
                // A null, repeated or over-cap throwable yields "", so the chain ends with an
                // empty "cause=".
                if (e == null || seen.size >= 12 || !seen.add(e)) return ""
                // CodecException and DecoderInitializationException are tested before
                // ExoPlaybackException. Example: an ExoPlaybackException wrapping a CodecException
                // gives "Renderer(...) cause=CodecException(code=...) cause=".
                val summary = when (e) {
                    is MediaCodec.CodecException ->
                        "${e.javaClass.simpleName}(code=${e.errorCode},diagnostic=${e.diagnosticInfo}" +
                            ",recoverable=${e.isRecoverable},transient=${e.isTransient})"
                    is MediaCodecRenderer.DecoderInitializationException ->
                        "DecoderInitialization(decoder=${e.codecInfo?.name},mime=${e.mimeType}" +
                            ",maxSupportedInstances=${e.codecInfo?.maxSupportedInstances}" +
                            ",diagnostic=${e.diagnosticInfo}" +
                            ",fallback=${detail(e.fallbackDecoderInitializationException)})"
                    is ExoPlaybackException ->
                        "Renderer(type=${e.type},name=${e.rendererName},index=${e.rendererIndex}" +
                            ",support=${e.rendererFormatSupport},${describe(e.rendererFormat)})"
                    else -> e.javaClass.simpleName
                }
                return "$summary cause=${detail(e.cause)}"
            }
            return detail(error)
        }

        // True when a codec in the chain reports insufficient resources or was reclaimed.
        fun resourceFailure(error: Throwable): Boolean {
            // Unlike describeError there is no cap; the set only stops revisiting the same
            // throwable.
            val seen = LinkedHashSet<Throwable>()
            fun check(e: Throwable?): Boolean {
                if (e == null || !seen.add(e)) return false
                if (e is MediaCodec.CodecException &&
                    (e.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ||
                        e.errorCode == MediaCodec.CodecException.ERROR_RECLAIMED)
                ) {
                    return true
                }
                // For a DecoderInitializationException the fallback chain is checked first and
                // then the cause. A reclaimed codec found in either branch makes the result true.
                return (e is MediaCodecRenderer.DecoderInitializationException &&
                    check(e.fallbackDecoderInitializationException)) || check(e.cause)
            }
            return check(error)
        }
    }
}
