package com.DORVONO.player

// Key of each row in the channel list, taken from the item at that index.
class ChannelItemKey(
    private val items: List<TvChannel>,
    private val key: (index: Int, item: TvChannel) -> Any,
) : (Int) -> Any {
    /**
     * An index outside items throws here, before the key lambda runs.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
