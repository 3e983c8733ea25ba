/*
 * Returns the value that key computes for the item at an index.
 */
package com.DORVONO.player

class GuideItemKeyAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
