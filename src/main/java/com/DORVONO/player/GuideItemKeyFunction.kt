/*
 * Turns a key function that takes an index and a channel into the index-only key a lazy list
 * expects.
 */
package com.DORVONO.player

internal class GuideItemKeyFunction(
    private val key: (Int, TvChannel) -> Any,
    private val items: List<TvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
