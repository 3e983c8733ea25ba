/*
 * Maps an index to a key built from that position's channel.
 */
package com.DORVONO.player

private class SearchItemKey(
    private val key: (Int, TvChannel) -> Any,
    private val items: List<TvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
