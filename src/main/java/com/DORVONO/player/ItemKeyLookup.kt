/*
 * Maps an index to the non-null key that key returns for that item.
 */
package com.DORVONO.player

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
