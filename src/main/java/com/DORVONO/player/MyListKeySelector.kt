/*
 * Gives a lazy list the key of the item at an index by applying key to items[index]. A null key is
 * passed through as is.
 */
package com.DORVONO.player

internal class MyListKeySelector(
    private val key: (Any) -> String?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {                     val itemKey = key(items[index])
                     return itemKey
    }
}
