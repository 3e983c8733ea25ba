// Stand-in for androidx.media3:media3-exoplayer-hls, which no registry here serves. DefaultMediaSourceFactory
// loads HlsMediaSource.Factory by name for .m3u8 URLs (the local time-shift playlist, HLS channels). This one
// reads a media playlist (#EXTINF durations and segment URIs) once, and plays its segments through
// ProgressiveMediaSource as one seekable window, live while the playlist has no #EXT-X-ENDLIST. It does not
// reload the playlist, read master playlists, keys or byte ranges.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.ForwardingTimeline
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : CompositeMediaSource<Unit>() {
    private var child: MediaSource? = null
    private var loadError: IOException? = null
    private var live = true
    private var targetDurationUs = 0L

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    override fun getMediaItem() = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        val playlistUri = mediaItem.localConfiguration!!.uri
        val text = try {
            DataSourceInputStream(dataSourceFactory.createDataSource(), DataSpec(playlistUri)).use { String(it.readBytes()) }
        } catch (error: IOException) {
            loadError = error
            return
        }
        val segments = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
        var durationMs = 0L
        var count = 0
        for (line in text.lines().map(String::trim)) {
            when {
                line.startsWith("#EXTINF:") -> durationMs = (line.removePrefix("#EXTINF:").substringBefore(',').toDouble() * 1000).toLong()
                line.startsWith("#EXT-X-TARGETDURATION:") -> targetDurationUs = line.substringAfter(':').toLong() * 1_000_000L
                line == "#EXT-X-ENDLIST" -> live = false
                line.isNotEmpty() && !line.startsWith("#") -> {
                    val uri = Uri.parse(java.net.URI(playlistUri.toString()).resolve(line).toString())
                    segments.add(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)), durationMs)
                    count++
                }
            }
        }
        if (count == 0) {
            loadError = IOException("Playlist has no segments")
            return
        }
        child = segments.build().also { prepareChildSource(Unit, it) }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        loadError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) {
        refreshSourceInfo(object : ForwardingTimeline(newTimeline) {
            override fun getWindow(windowIndex: Int, window: Window, defaultPositionProjectionUs: Long): Window {
                super.getWindow(windowIndex, window, defaultPositionProjectionUs)
                window.isDynamic = live
                window.liveConfiguration = if (live) MediaItem.LiveConfiguration.UNSET else null
                // A live window starts three target durations before its end, as HLS asks.
                if (live && window.durationUs != C.TIME_UNSET) {
                    window.defaultPositionUs = (window.durationUs - 3 * targetDurationUs).coerceAtLeast(0L)
                }
                return window
            }
        })
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        child!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        child!!.releasePeriod(mediaPeriod)
    }
}
