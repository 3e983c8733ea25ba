/*
 * Wraps a per-episode key function the same way; an index outside the list throws.
 */
package com.DORVONO.player

class ListItemKey(
    private val key: (SeriesEpisode) -> Any,
    private val items: List<SeriesEpisode>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
