/*
 * Turns a row index into a list item key by passing the index and its channel to the supplied key
 * function.
 */
package com.DORVONO.player

internal class GuideReorderItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<TvChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
