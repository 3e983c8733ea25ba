/*
 * Renders HLS media playlist text for the local segments, naming each segment file s<id>.ts.
 */
package com.DORVONO.player

import java.util.Locale

internal object LocalHlsPlaylist {
    fun render(segments: List<LocalTsSegment>, ended: Boolean = false): String {
        // The media sequence starts at the first segment's id, or at 0 for an empty list.
        val firstSequence = segments.firstOrNull()?.id ?: 0L
        val playlist = StringBuilder()
        playlist.appendLine("#EXTM3U")
        playlist.appendLine("#EXT-X-VERSION:3")
        playlist.appendLine("#EXT-X-TARGETDURATION:12")
        playlist.appendLine("#EXT-X-MEDIA-SEQUENCE:$firstSequence")
        segments.forEach { segment ->
            playlist.appendLine("#EXTINF:${String.format(Locale.US, "%.3f", segment.durationSeconds)},")
            playlist.appendLine("s${segment.id}.ts")
        }
        // ENDLIST tells players that no more segments will be added.
        if (ended) playlist.appendLine("#EXT-X-ENDLIST")
        return playlist.toString()
    }
}
