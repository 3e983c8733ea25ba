/*
 * Turns a list index into a key computed from the index and its item.
 */
package com.DORVONO.player

internal class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
