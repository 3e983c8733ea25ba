/*
 * Maps a list position to the key of its episode.
 */
package com.DORVONO.player

internal class SeriesEpisodeKey(
    private val key: (SeriesEpisode) -> Any,
    private val items: List<SeriesEpisode>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(it: Int) = key(items[it])
}
