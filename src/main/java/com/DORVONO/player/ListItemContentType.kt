/*
 * Wraps a per-episode content-type function so it can be called with a list index, looking the
 * episode up in the held list.
 */
package com.DORVONO.player

class ListItemContentType(
    private val contentType: (SeriesEpisode) -> Any?,
    private val items: List<SeriesEpisode>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
