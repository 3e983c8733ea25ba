/*
 * Maps a list index to the key of that item; bad indexes throw.
 */
package com.DORVONO.player

class ItemKeyD(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
