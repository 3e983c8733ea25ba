/*
 * Adapts a per-channel content-type function to a lookup by index over the given channels.
 */
package com.DORVONO.player

internal class MultiViewItemContentTypeFunction(private val contentType: (TvChannel) -> Any?, private val items: List<TvChannel>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
