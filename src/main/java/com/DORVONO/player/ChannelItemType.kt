package com.DORVONO.player

// Rows in the channel list have no content type; the item is still read.
class ChannelItemType(
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    /**
     * Reading items[index] makes an out-of-range index throw, as with keys.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
