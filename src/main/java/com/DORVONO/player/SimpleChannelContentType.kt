package com.DORVONO.player

/**
 * Content type for the channel list; every row shares the same (null) content type.
 */
internal class SimpleChannelContentType(
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, the same as the key lookup.
        items[index]
        return null
    }
}
