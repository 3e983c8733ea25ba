/*
 * Turns a list index into the key computed from the item there.
 */
package com.DORVONO.player

internal class CategoryKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
