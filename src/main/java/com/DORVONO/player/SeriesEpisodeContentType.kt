/*
 * Maps a list position to the content type chosen for its episode.
 */
package com.DORVONO.player

private class SeriesEpisodeContentType(
    private val contentType: (SeriesEpisode) -> Any?,
    private val items: List<SeriesEpisode>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(it: Int) = contentType(items[it])
}
