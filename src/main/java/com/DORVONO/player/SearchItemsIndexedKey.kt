/*
 * Maps a list position to a stable key by passing both the position and its channel to key.
 */
package com.DORVONO.player

private class SearchItemsIndexedKey(
    private val key: (Int, TvChannel) -> Any,
    private val items: List<TvChannel>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
