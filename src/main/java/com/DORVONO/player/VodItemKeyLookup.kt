package com.DORVONO.player

/** Maps a grid index to the key of the VOD item at that index. */
internal class VodItemKeyLookup(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the grid; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
