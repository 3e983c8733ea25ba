package com.DORVONO.player

/**
 * Item key for the channel list, built from the index and the channel at that index.
 */
internal class SimpleChannelKey(
    private val key: (Int, TvChannel) -> Any,
    private val items: List<TvChannel>,
) : (Int) -> Any {
    /**
     * The key function gets the index too; keys must stay unique within the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
