/*
 * Returns the key of the item at the given index.
 */
package com.DORVONO.player

private class CategoryVisibilitySecondKeyAt(private val key: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
