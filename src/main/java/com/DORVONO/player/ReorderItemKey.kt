/*
 * Builds each row's key by passing its index and category to the supplied key function.
 */
package com.DORVONO.player

internal class ReorderItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<TvCategory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
