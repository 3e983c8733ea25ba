/*
 * Adapts a per-channel key function to a lookup by index over the given channels.
 */
package com.DORVONO.player

internal class MultiViewItemKeyFunction(private val key: (TvChannel) -> Any, private val items: List<TvChannel>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
